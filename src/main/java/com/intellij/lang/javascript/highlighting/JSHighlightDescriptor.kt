package com.intellij.lang.javascript.highlighting

import com.intellij.openapi.editor.colors.TextAttributesKey

/** A kind of symbol that semantic highlighting colours: its colour key in a highlighter, and its name in tests. */
interface JSHighlightDescriptor {
  /**
   * This is also the name of the colour key, such as "TS.ENUM".
   */
  val debugName: String

  fun getAttributesKey(highlighter: JSHighlighter): TextAttributesKey
}

/** The kinds of symbol TypeScript adds. */
enum class TypeScriptHighlightDescriptor : JSHighlightDescriptor {
  ENUM, ENUM_MEMBER, MODULE_NAME, TYPE_PARAMETER;

  override val debugName: String get() = "TS.$name"

  /**
   * The same name gives the same key on every call. The highlighter may swap it for a key of its
   * own.
   */
  override fun getAttributesKey(highlighter: JSHighlighter): TextAttributesKey = highlighter.getMappedKey(TextAttributesKey.createTextAttributesKey(debugName))
}

/** The highlighter of TypeScript. */
open class TypeScriptHighlighter(dialect: com.intellij.lang.javascript.DialectOptionHolder) : JSHighlighter(dialect) {
  companion object {
    @JvmField
    val TS_MODULE_NAME: TextAttributesKey = TextAttributesKey.createTextAttributesKey(TypeScriptHighlightDescriptor.MODULE_NAME.debugName)
  }
}
