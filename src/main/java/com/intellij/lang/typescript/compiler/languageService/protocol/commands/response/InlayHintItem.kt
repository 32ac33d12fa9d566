package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * An inlay hint: its text, where it goes, its kind ("Type", "Parameter", "Enum") and the space around it. An
 * interactive hint has an empty text and its text in parts.
 */
class InlayHintItem(val text: String?, val position: TypeScriptResponseCommon.Location, val kind: String?,
                    val whitespaceBefore: Boolean?, val whitespaceAfter: Boolean?, val displayParts: Array<DisplayPart>?) {
  /**
   * In order, the parts' texts make up the text of an interactive hint.
   */
  class DisplayPart(val text: String)
}
