package com.intellij.lang.javascript.documentation

import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.TokenSet

/**
 * Helpers of JavaScript documentation: which tokens name primitive types, and which element a
 * documentation belongs to.
 */
object JSDocumentationUtils {
  /** The keywords that name primitive types. */
  @JvmField
  val ourPrimitiveTypeFilter: TokenSet = TokenSet.create(JSTokenTypes.VOID_KEYWORD, JSTokenTypes.NULL_KEYWORD)

  /** The element a documentation is for: a token's parent, else the element itself. */
  @JvmStatic
  fun getOriginalElementOrParentIfLeaf(element: PsiElement): PsiElement =
    if (element.firstChild == null) element.parent ?: element else element
}
