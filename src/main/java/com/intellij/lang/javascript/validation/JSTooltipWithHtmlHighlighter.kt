package com.intellij.lang.javascript.validation

import com.intellij.lang.Language
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Code and types as HTML with the colours of the JavaScript highlighter, for tooltips and documentation; a project service. */
interface JSTooltipWithHtmlHighlighter {
  fun highlightTypeOrStmt(typePlainText: String, wrapWithCodeTag: Boolean, wrapLimit: Int): String
  fun highlightName(name: String, element: PsiElement, wrapWithCodeTag: Boolean): String
  fun applyAttributes(text: String, textAttributesKey: TextAttributesKey, wrapWithCodeTag: Boolean): String
  fun highlightWithLexer(text: String, language: Language, wrapWithCodeTag: Boolean): String
  fun wrapWithCodeTag(text: String, isBlock: Boolean): String

  companion object {
    /** Code longer than this is shown as a block. */
    const val minCodeLengthToMultiline: Int = 40

    @JvmStatic
    fun highlightTypeOrStmt(project: Project, typePlainText: String, wrapWithCodeTag: Boolean, wrapLimit: Int = minCodeLengthToMultiline): String =
      project.getService(JSTooltipWithHtmlHighlighter::class.java).highlightTypeOrStmt(typePlainText, wrapWithCodeTag, wrapLimit)
  }
}
