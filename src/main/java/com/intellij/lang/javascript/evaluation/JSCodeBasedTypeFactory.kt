package com.intellij.lang.javascript.evaluation

import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.psi.PsiElement

/**
 * The types built here are not evaluated now; they are evaluated later, from the code they stand
 * for.
 */
object JSCodeBasedTypeFactory {
  /** The type of the element as its code gives it, to be evaluated. */
  @JvmStatic
  fun getPsiBasedType(element: PsiElement, context: JSEvaluateContext): JSPsiBasedTypeOfType =
    JSPsiBasedTypeOfType(element, JSTypeSourceFactory.createTypeSource(element))
}
