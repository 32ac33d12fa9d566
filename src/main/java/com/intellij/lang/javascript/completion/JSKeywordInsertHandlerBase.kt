/*
 * Completion insert handlers that add text after an accepted keyword. handleInsert strips the '|'
 * marker from the template and inserts the rest through insertString. It then moves the caret back
 * to where the marker stood. The subclasses and STATEMENT_WITH_BLOCK_INSERT_HANDLER differ only in
 * their template.
 */
package com.intellij.lang.javascript.completion

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement

/** Puts a template after the keyword at the caret; the caret goes where the template has '|'. */
open class JSKeywordInsertHandlerBase(private val template: String) : InsertHandler<LookupElement> {
  override fun handleInsert(context: InsertionContext, item: LookupElement) {
    val offset = context.editor.caretModel.offset
    insertString(context, template.replace("|", ""))
    // The offset is read before insertion, so the marker's index is the caret's distance from it.
    // For example, " (|) {}" at offset 10 leaves the caret at 12, inside the parentheses. With no
    // marker, the caret goes after the whole text.
    context.editor.caretModel.moveToOffset(offset + template.indexOf('|').let { if (it < 0) template.length else it })
  }

  companion object {
    /** The text at the caret, and the caret after it. */
    @JvmStatic
    fun insertString(context: InsertionContext, text: String) {
      // The caret offset is read here, at call time, so the text goes wherever the caret stands
      // now.
      val offset = context.editor.caretModel.offset
      context.document.insertString(offset, text)
      context.editor.caretModel.moveToOffset(offset + text.length)
    }

    @JvmStatic
    fun insertWhitespace(context: InsertionContext) = insertString(context, " ")
  }
}

class FunctionExpressionInsertHandler : JSKeywordInsertHandlerBase("(|) {}")
class WhileInsertHandler : JSKeywordInsertHandlerBase(" (|) {}")
class ForInsertHandler : JSKeywordInsertHandlerBase(" (|) {}")
class IfInsertHandler : JSKeywordInsertHandlerBase(" (|) {}")
class SwitchInsertHandler : JSKeywordInsertHandlerBase(" (|) {}")
class CatchInsertHandler : JSKeywordInsertHandlerBase(" (|) {}")

object JSKeywordTemplateInsertHandlers {
  /**
   * " {|}" leaves the caret between the braces.
   */
  @JvmField
  val STATEMENT_WITH_BLOCK_INSERT_HANDLER: InsertHandler<LookupElement> = JSKeywordInsertHandlerBase(" {|}")
}
