package com.intellij.lang.typescript.documentation

/** Splits the service's quick info text, such as `(property) Box.size: number`, into its parts. */
object TypeScriptServiceQuickInfoParser {
  class ParsedInfo(val kind: String?, val name: String, val type: String?)

  private val INFO = Regex("""^(?:\(([^)]*)\)\s*|(\w+)\s+)?([^:(<]+?)\s*(?::\s*([\s\S]*))?$""")

  @JvmStatic
  fun parseServiceTextAsInfo(text: String): ParsedInfo {
    /**
     * No match, for example when a "(" or "<" follows the name as in a signature: the untrimmed
     * text comes back whole as the name.
     */
    val match = INFO.find(text.trim()) ?: return ParsedInfo(null, text, null)
    val (parens, keyword, name, type) = match.destructured
    /**
     * "(property) Box.size: number" gives kind "property", name "Box.size" and type "number";
     * empty "()" and no keyword give a null kind.
     */
    return ParsedInfo(parens.ifEmpty { keyword }.ifEmpty { null }, name, type.ifEmpty { null })
  }
}
