/*
 * Lists the JavaScript colour settings as enum constants. The key of each constant is named "JS."
 * plus the constant's name, and getAttributesKey passes that key through the highlighter's
 * getMappedKey, so a highlighter can swap in its own key per constant.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * The colour settings of JavaScript: those of tokens, and those of symbols that semantic highlighting
 * gives.
 */
enum class JavaScriptHighlightDescriptor : JSHighlightDescriptor {
  /**
   * The constants from KEYWORD to INVALID_STRING_ESCAPE are token kinds; the constants from
   * LOCAL_VARIABLE on are symbol kinds that semantic highlighting gives.
   */
  KEYWORD, STRING, NUMBER, REGEXP, LINE_COMMENT, BLOCK_COMMENT, DOC_COMMENT, OPERATION_SIGN, PARENTHESES, BRACKETS, BRACES, COMMA,
  DOT, SEMICOLON, BAD_CHARACTER, DOC_TAG, DOC_TAG_NAMEPATH, DOC_TYPE, VALID_STRING_ESCAPE, INVALID_STRING_ESCAPE,
  LOCAL_VARIABLE, PARAMETER, INSTANCE_MEMBER_VARIABLE, STATIC_MEMBER_VARIABLE, GLOBAL_VARIABLE, GLOBAL_FUNCTION, LOCAL_FUNCTION,
  DECORATOR, STATIC_MEMBER_FUNCTION, INSTANCE_MEMBER_FUNCTION, CLASS, INTERFACE, TYPE_ALIAS, LABEL, MODULE_NAME, FUNCTION_ARROW,
  PRIMITIVE_TYPE, EXPORTED_VARIABLE, EXPORTED_FUNCTION, EXPORTED_CLASS, JSX_CLIENT_COMPONENT, TEMPLATE_LITERAL_PLACEHOLDER_DELIMITERS;

  /**
   * Computed from debugName on every read; KEYWORD, for example, asks for the key "JS.KEYWORD".
   */
  val orCreateTextAttributesKey: TextAttributesKey
    get() = TextAttributesKey.createTextAttributesKey(debugName)

  /**
   * The "JS." prefix keeps these names apart from the "TS." names of
   * TypeScriptHighlightDescriptor; MODULE_NAME, for example, appears in both, as "JS.MODULE_NAME"
   * and "TS.MODULE_NAME".
   */
  override val debugName: String get() = "JS.$name"

  /**
   * The highlighter gets the base key and picks the key that is returned.
   */
  override fun getAttributesKey(highlighter: JSHighlighter): TextAttributesKey = highlighter.getMappedKey(orCreateTextAttributesKey)
}
