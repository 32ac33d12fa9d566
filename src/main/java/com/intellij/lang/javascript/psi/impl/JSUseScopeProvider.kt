package com.intellij.lang.javascript.psi.impl

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Where declarations can be used. */
object JSUseScopeProvider {
  /** The scope that declares the element, else its file. */
  @JvmStatic
  fun getLexicalScopeOrFile(element: PsiElement): PsiElement =
    generateSequence(element.context) { if (it is PsiFile) null else it.context }
      .firstOrNull { it is PsiFile || element in JSResolveUtil.getDeclarations(it) } ?: element.containingFile

  /** The scope outside which the element can't be used; null for one declared globally by a script file. */
  @JvmStatic
  fun getUseScopeElement(element: PsiElement): PsiElement? =
    getLexicalScopeOrFile(element).takeIf { it !is JSFile || ES6PsiUtil.isExternalModule(it) }
}
