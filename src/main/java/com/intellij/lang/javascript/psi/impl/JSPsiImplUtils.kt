package com.intellij.lang.javascript.psi.impl

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList

/** Helpers of the PSI classes. */
object JSPsiImplUtils {
  @JvmStatic
  fun hasModifier(attributeList: JSAttributeList?, modifier: JSAttributeList.ModifierType): Boolean = attributeList?.hasModifier(modifier) == true
}
