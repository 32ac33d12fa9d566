/*
 * Checks the syntax highlighter for JavaScript with JSX. highlight runs the highlighting lexer
 * over the text and lists each non-blank token with the external names of its attribute keys in
 * brackets. The cases cover keywords, string pieces and escapes, numbers, regular expressions and
 * comments, doc comment tags and types, a subclass that remaps keys, the flag that leaves keywords
 * uncoloured, and JSX tags coloured as XML.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.colors.TextAttributesKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSHighlighterTest {
  init {
    // The application is started before any highlighter is built.
    ApplicationImpl.start(true)
  }

  /** Each token of the text with the names of the attributes the highlighter gives it. */
  private fun highlight(text: String, highlighter: JSHighlighter = JSHighlighter(DialectOptionHolder.JS_WITH_JSX)): List<String> {
    val lexer = highlighter.highlightingLexer
    // The whole text is lexed from initial state 0.
    lexer.start(text, 0, text.length, 0)
    val result = ArrayList<String>()
    // A null token type marks the end of the text.
    while (lexer.tokenType != null) {
      val token = text.substring(lexer.tokenStart, lexer.tokenEnd)
      // Blank tokens such as whitespace are skipped, and a token with no keys shows as "[]".
      if (token.isNotBlank()) result.add(token + highlighter.getTokenHighlights(lexer.tokenType!!).joinToString(",", "[", "]") { it.externalName })
      lexer.advance()
    }
    return result
  }

  @Test
  fun `tokens get the colours of their kind`() {
    // The string splits into "'a", the valid escape "\n" and the closing "'". The identifier s
    // gets no key.
    assertEquals(listOf("let[JS.KEYWORD]", "s[]", "=[JS.OPERATION_SIGN]", "'a[JS.STRING]", "\\n[JS.VALID_STRING_ESCAPE]", "'[JS.STRING]",
                        "+[JS.OPERATION_SIGN]", "1.5e3[JS.NUMBER]", "+[JS.OPERATION_SIGN]", "/x/g[JS.REGEXP]", ";[JS.SEMICOLON]",
                        "// done[JS.LINE_COMMENT]"),
                 highlight("let s = 'a\\n' + 1.5e3 + /x/g; // done"))
    // In JavaScript, \x needs two hex digits, so "\x" before a single "4" is an invalid escape.
    // @param carries both the doc comment key and the doc tag key.
    assertEquals(listOf("/** [JS.DOC_COMMENT]", "@param[JS.DOC_COMMENT,JS.DOC_TAG]", "{string}[JS.DOC_TYPE]", " s */[JS.DOC_COMMENT]",
                        "\"[JS.STRING]", "\\x[JS.INVALID_STRING_ESCAPE]", "4[JS.STRING]"),
                 highlight("/** @param {string} s */ \"\\x4"))
  }

  @Test
  fun `a dialect's highlighter maps the keys, and one that skips keywords leaves them uncoloured`() {
    val mapped = object : JSHighlighter(DialectOptionHolder.JS_WITH_JSX) {
      // The override prefixes every key name with "TS.", which yields names such as
      // "TS.JS.KEYWORD".
      override fun getMappedKey(original: TextAttributesKey) = TextAttributesKey.createTextAttributesKey("TS." + original.externalName)
    }
    assertEquals(listOf("let[TS.JS.KEYWORD]", "n[]", "=[TS.JS.OPERATION_SIGN]", "1[TS.JS.NUMBER]"), highlight("let n = 1", mapped))
    // With the second constructor argument set to true, let gets no key, while the other tokens
    // keep theirs.
    assertEquals(listOf("let[]", "n[]", "=[JS.OPERATION_SIGN]", "1[JS.NUMBER]"), highlight("let n = 1", JSHighlighter(DialectOptionHolder.JS_WITH_JSX, true)))
  }

  @Test
  fun `JSX tags get the colours of XML`() {
    // Tokens inside a tag carry XML_TAG plus a name or value key. The embedded expression's braces
    // go back to JS.BRACES.
    assertEquals(listOf("<[XML_TAG]", "a[XML_TAG,XML_TAG_NAME]", "href[XML_TAG,XML_ATTRIBUTE_NAME]", "=[XML_TAG,XML_ATTRIBUTE_VALUE]",
                        "\"[XML_TAG,XML_ATTRIBUTE_VALUE]", "x[XML_TAG,XML_ATTRIBUTE_VALUE]", "\"[XML_TAG,XML_ATTRIBUTE_VALUE]", ">[XML_TAG]",
                        "{[JS.BRACES]", "t[]", "}[JS.BRACES]", "</[XML_TAG]", "a[XML_TAG,XML_TAG_NAME]", ">[XML_TAG]"),
                 highlight("<a href=\"x\">{t}</a>"))
  }
}
