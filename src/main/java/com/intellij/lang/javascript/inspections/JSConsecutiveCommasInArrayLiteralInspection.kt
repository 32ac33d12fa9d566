package com.intellij.lang.javascript.inspections

import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory
import com.intellij.psi.PsiElement

/** Consecutive commas in an array literal; its fix fills an empty slot. */
class JSConsecutiveCommasInArrayLiteralInspection {
  object InsertUndefinedFix {
    /** Puts `undefined` in place of the element; the element that stands there now. */
    @JvmStatic
    fun replaceWithUndefined(element: PsiElement): PsiElement = element.replace(JSPsiElementFactory.createJSExpression("undefined", element))
  }
}
