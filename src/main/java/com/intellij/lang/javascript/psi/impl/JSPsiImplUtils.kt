/*
 * Static helpers over JS PSI: the declaration named by an identifier, modifier checks that treat a
 * missing owner or list as no modifier, and the last value of a chained assignment initializer,
 * reached by stepping into an assignment's last child until a non-assignment is met.
 */
package com.intellij.lang.javascript.psi.impl

import com.intellij.lang.javascript.psi.JSAssignmentExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSInitializerOwner
import com.intellij.lang.javascript.psi.JSNamedElement
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner
import com.intellij.psi.PsiElement

object JSPsiImplUtils {
  /** The declaration that the identifier names. */
  @JvmStatic
  fun findElementFromNameIdentifier(identifier: PsiElement): JSNamedElement? =
    (identifier.parent as? JSNamedElement)?.takeIf { it.nameIdentifier == identifier }

  /**
   * The owner's list may be its enclosing statement's, since JSAttributeListOwner looks there when
   * the owner has none of its own.
   */
  @JvmStatic
  fun hasModifier(owner: JSAttributeListOwner?, type: JSAttributeList.ModifierType): Boolean = hasModifier(owner?.attributeList, type)

  @JvmStatic
  fun hasModifier(list: JSAttributeList?, type: JSAttributeList.ModifierType): Boolean = list?.hasModifier(type) == true

  /** The value at the end of the initializer: c of `a = b = c`. */
  @JvmStatic
  fun getRightmostInitializer(owner: JSInitializerOwner): JSExpression? =
    generateSequence(owner.initializerOrStub) { (it as? JSAssignmentExpression)?.lastChild as? JSExpression }.lastOrNull()
}
