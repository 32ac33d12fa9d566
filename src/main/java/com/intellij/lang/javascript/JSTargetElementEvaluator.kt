package com.intellij.lang.javascript

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner

/**
 * The element navigation goes to for a place: the declaration whose name the place is, else the place.
 */
object JSTargetElementEvaluator {
  @JvmStatic
  fun adjustTargetElement(element: PsiElement): PsiElement? {
    val parent = element.parent
    // A declaration's name identifier leads to the declaration; any other element leads to itself.
    return if (parent is PsiNameIdentifierOwner && parent.nameIdentifier == element) parent else element
  }
}
