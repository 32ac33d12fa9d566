package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * Completion entries, with their details when those were asked for.
 */
class TypeScriptCompletionResponse(val body: Array<CompletionEntryDetails>?) {
  /**
   * Every field but name is nullable; the details may be left out.
   */
  class CompletionEntryDetails(val name: String, val kind: String?, val kindModifiers: String?, val sortText: String?,
                               val displayParts: Array<SymbolDisplayPart>?, val documentation: Array<SymbolDisplayPart>?)

  class SymbolDisplayPart(val text: String, val kind: String?)
}
