/*
 * Finds navigation targets for a JS reference by asking the TypeScript service for its file to
 * resolve definitions; TypeScriptServiceResolveFacadeImpl just delegates to the top-level
 * function.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.javascript.psi.JSPsiReferenceElement
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.util.ObjectUtils

fun getServiceNavigationTargets(expression: JSPsiReferenceElement): Array<PsiElement>? {
  val contextFile = expression.containingFile?.virtualFile ?: return null
  // Null for injected fragments, as for every unmet precondition below.
  if (contextFile is VirtualFileWindow) return null
  val serviceImpl = TypeScriptService.getForFile(expression.project, contextFile) ?: return null
  if (!serviceImpl.isServiceFallbackResolveEnabled) return null
  val document = PsiDocumentManager.getInstance(expression.project).getDocument(expression.containingFile) ?: return null
  // If the adjusted element is a reference, its name element is used, or the element itself when
  // that name is null.
  val identifier = TypeScriptCompilerService.adjustIntoIdentifier(expression).let {
    ObjectUtils.coalesce(((it as? JSPsiReferenceElement)?.referenceNameElement), it)
  }
  return serviceImpl.getElementDefinitions(document, identifier)
}

class TypeScriptServiceResolveFacadeImpl : TypeScriptServiceResolveFacade {
  override fun getServiceNavigationTargets(expression: JSPsiReferenceElement): Array<PsiElement>? =
    com.intellij.lang.typescript.compiler.getServiceNavigationTargets(expression)
}
