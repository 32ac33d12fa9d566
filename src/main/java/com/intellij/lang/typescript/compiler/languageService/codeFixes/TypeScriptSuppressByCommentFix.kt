/*
 * Inserts a line comment above the line where the nearest enclosing element of holderClass starts,
 * indented like that line.
 */
package com.intellij.lang.typescript.compiler.languageService.codeFixes

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Suppresses the service's errors at a place with a "// @ts-ignore" comment before the element of [holderClass]
 * that holds the caret.
 */
class TypeScriptSuppressByCommentFix(private val holderClass: Class<out PsiElement>) : IntentionAction {
  override fun getText(): String = "Suppress with @ts-ignore"

  override fun getFamilyName(): String = text

  override fun invoke(project: Project, editor: Editor?, file: PsiFile) {
    // Without an editor, or without an element at the caret, nothing is inserted.
    val place = editor?.let { file.findElementAt(it.caretModel.offset) } ?: return
    var holder: PsiElement? = place
    while (holder != null && !holderClass.isInstance(holder)) holder = holder.parent
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return
    // When no ancestor is of holderClass, the element at the caret itself marks the line.
    val offset = (holder ?: place).textRange.startOffset
    val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
    // Only the whitespace at the line's start is kept: for "\tfoo(); bar()" with the holder at
    // bar, the indent is one tab.
    val indent = document.charsSequence.subSequence(lineStart, offset).takeWhile { it == ' ' || it == '\t' }
    document.insertString(lineStart, "$indent// @ts-ignore\n")
  }
}
