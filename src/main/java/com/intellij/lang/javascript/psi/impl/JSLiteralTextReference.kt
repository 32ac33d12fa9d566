package com.intellij.lang.javascript.psi.impl

import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.ResolveResult

/** A reference of a string literal to the declarations its text names, which [targets] finds. */
class JSLiteralTextReference(private val literal: JSLiteralExpression, private val targets: () -> List<PsiElement>) : PsiPolyVariantReference {
  /**
   * targets is called anew on each resolve, so results follow changes.
   */
  override fun getElement(): PsiElement = literal

  /**
   * Resolves only when there is exactly one target; none or several give null, and multiResolve
   * then returns them all.
   */
  override fun resolve(): PsiElement? = targets().singleOrNull()

  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> = targets().map(::JSResolveResult).toTypedArray()
}
