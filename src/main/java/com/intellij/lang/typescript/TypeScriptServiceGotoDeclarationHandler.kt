/*
 * Looks up go-to-declaration targets for an element through the TypeScript service that handles
 * its file, then orders them with TypeScriptTargetSorter; the handler class only forwards to the
 * top-level function.
 */
package com.intellij.lang.typescript

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

fun getNavigationFromService(project : Project,
                             originalElement : PsiElement,
                             editor : Editor?) : Array<out PsiElement>? {

  val file = originalElement.containingFile.virtualFile ?: return null
  // Elements inside injected fragments get null, so other handlers resolve them.
  if (file is VirtualFileWindow) {
    return null
  }
  val service = TypeScriptService.getForFile(project, file) ?: return null

  // The open editor's document comes first; otherwise the containing file's document is used.
  val doc = editor?.document ?: PsiDocumentManager.getInstance(project).getDocument(originalElement.containingFile) ?: return null

  // A null answer from the service passes through unsorted as null.
  return service.getNavigationFor(doc, originalElement)?.let {
    TypeScriptTargetSorter.toSorted(it)
  }
}

class TypeScriptServiceGotoDeclarationHandler : GotoDeclarationHandler {
  /**
   * A null source element yields null without querying any service.
   */
  override fun getGotoDeclarationTargets(sourceElement: PsiElement?, offset: Int, editor: Editor?): Array<out PsiElement>? =
    sourceElement?.let { getNavigationFromService(it.project, it, editor) }
}
