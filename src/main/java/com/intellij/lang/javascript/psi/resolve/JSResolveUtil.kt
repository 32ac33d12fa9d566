package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

/** Where names of JavaScript code lead. */
object JSResolveUtil {
  /** The class the element is written in. */
  @JvmStatic
  fun getClassOfContext(element: PsiElement?): JSClass? = PsiTreeUtil.getParentOfType(element, JSClass::class.java)
}
