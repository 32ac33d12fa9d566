package com.intellij.lang.javascript.psi.util

import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.psi.PsiElement

/**
 * A new list, in the order getDeclarations gives; changing it leaves the declarations alone.
 */
object JSStubSafeUtil {
  /** The declarations of a module or namespace body. */
  @JvmStatic
  fun getStubSafeChildrenProperty(element: PsiElement): List<PsiElement> = JSResolveUtil.getDeclarations(element).toList()
}
