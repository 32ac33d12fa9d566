package com.intellij.lang.javascript.documentation

import com.intellij.psi.PsiElement

object JSDocumentationUtils {
  /** The element a documentation is for: a token's parent, else the element itself. */
  @JvmStatic
  fun getOriginalElementOrParentIfLeaf(element: PsiElement): PsiElement =
    if (element.firstChild == null) element.parent ?: element else element
}
