/*
 * Builds the quick fixes the JavaScript inspections share. removeASTNodeFix returns a fix bound to
 * the element that deletes the document text from the start of its start element to the end of its
 * end element. getInstance hands out one shared factory.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Quick fixes the JavaScript inspections share. */
open class JSFixFactory {
  /** A fix named by the bundle key that deletes the element from its file. */
  fun removeASTNodeFix(key: String, element: PsiElement): LocalQuickFixAndIntentionActionOnPsiElement =
    object : LocalQuickFixAndIntentionActionOnPsiElement(element) {
      override fun invoke(project: Project, file: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
        // The text is cut from the document rather than the tree, so anything between the two
        // elements goes as well; `!!` throws if the file has no document.
        PsiDocumentManager.getInstance(project).getDocument(file)!!.deleteString(startElement.textRange.startOffset, endElement.textRange.endOffset)
      }

      override fun getText(): String = JavaScriptBundle.message(key)
      // The family name reuses the message of getText, so fixes made with different keys fall into
      // different families.
      override fun getFamilyName(): String = text
    }

  companion object {
    /**
     * Created once, together with the companion, and returned by every getInstance call.
     */
    private val instance = JSFixFactory()

    @JvmStatic
    fun getInstance(): JSFixFactory = instance
  }
}
