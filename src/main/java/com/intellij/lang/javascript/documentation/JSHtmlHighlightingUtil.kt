package com.intellij.lang.javascript.documentation

import com.intellij.lang.documentation.QuickDocHighlightingHelper
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.highlighting.JSHighlighter
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.validation.JSTooltipWithHtmlHighlighter
import com.intellij.psi.PsiElement
import com.intellij.xml.util.XmlStringUtil
import java.util.regex.Pattern

/** Text that is already HTML: it is shown as it is. */
val SKIP_HTML_HIGHLIGHT_PATTERN: Pattern = Pattern.compile("\\s*<(html|body|p|div|span|a|b|i|code|pre)[\\s>].*", Pattern.DOTALL)

/** Code and types as HTML with the colours of the JavaScript highlighter. */
object JSHtmlHighlightingUtil {
  /**
   * The part from start to end of the text, lexed as code of the context's dialect: each token styled by its colour key,
   * line breaks as br and the spaces that indent a line as nbsp.
   */
  @JvmStatic
  fun tryGetHtmlHighlighting(context: PsiElement, text: String, dialect: DialectOptionHolder?, start: Int, end: Int): CharSequence? {
    // The dialect passed wins, then the element's own, then JavaScript with JSX.
    val highlighter = JSHighlighter(dialect ?: DialectDetector.dialectOfElement(context) ?: DialectOptionHolder.JS_WITH_JSX)
    val lexer = highlighter.highlightingLexer
    val html = StringBuilder()
    // The whole text is lexed, not just start to end, so a token cut by the range keeps the type
    // it has in full context.
    lexer.start(text, 0, text.length, 0)
    while (lexer.tokenType != null) {
      // Each token is clipped to the range. For example, a token at 5..12 with a range of 8..20
      // gives the text at 8..12; a token wholly outside gives nothing.
      val from = maxOf(lexer.tokenStart, start)
      val to = minOf(lexer.tokenEnd, end)
      if (from < to) {
        val token = text.substring(from, to)
        // Of several keys for a token, the last one is used. With none, the text is escaped and
        // its line breaks and indents are kept visible.
        val key = highlighter.getTokenHighlights(lexer.tokenType!!).lastOrNull()
        html.append(if (key != null) QuickDocHighlightingHelper.getStyledFragment(token, key)
                    else XmlStringUtil.escapeString(token)!!.replace(Regex("\n( *)")) { "<br>" + "&nbsp;".repeat(it.groupValues[1].length) })
      }
      lexer.advance()
    }
    return html
  }

  /** The type's text, highlighted; names are not linked to their declarations, as that needs them resolved. */
  @JvmStatic
  fun getTypeWithLinksHtmlHighlighting(type: JSType, context: PsiElement, wrapWithCodeTag: Boolean): CharSequence =
    JSTooltipWithHtmlHighlighter.highlightTypeOrStmt(context.project, type.typeText, wrapWithCodeTag)

  @JvmStatic
  fun getFullTypeWithLinksPlaceholder(type: JSType): Placeholder = Placeholder(type.typeText)

  /** The text of a type to highlight, and its HTML made whole again after: the names stand as they are. */
  class Placeholder(private val text: String) {
    fun getHolderText(): CharSequence = text
    fun restoreText(html: String): CharSequence = html
  }
}
