package com.intellij.lang.typescript.compiler

import com.intellij.lang.javascript.psi.JSPsiReferenceElement
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement

/** Resolves, through the TypeScript service, the references the IDE's own resolve can't. */
interface TypeScriptServiceResolveFacade {
  fun getServiceNavigationTargets(expression: JSPsiReferenceElement): Array<PsiElement>?

  companion object {
    // An application-level service, so one instance is shared by all projects.
    @JvmStatic
    fun getInstance(): TypeScriptServiceResolveFacade = ApplicationManager.getApplication().getService(TypeScriptServiceResolveFacade::class.java)
  }
}
