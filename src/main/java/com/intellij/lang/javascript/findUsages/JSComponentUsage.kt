package com.intellij.lang.javascript.findUsages

import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.usages.Usage

/** A usage of a component file, which the usage view can hide. */
class JSComponentUsage(val usageInfo: UsageInfo) : Usage {
  /**
   * The element of the usage info, or null when it has none.
   */
  fun getElement(): PsiElement? = usageInfo.element
}
