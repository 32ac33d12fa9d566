package com.intellij.lang.typescript

import com.intellij.psi.PsiElement

/** Orders navigation targets: those in source files before those in declaration (.d.ts) files, otherwise as given. */
object TypeScriptTargetSorter {
  /**
   * sortedBy is stable, so each group keeps its given order. Elements with no containing file
   * count as source.
   */
  @JvmStatic
  fun toSorted(targets: Array<PsiElement>): Array<PsiElement> =
    targets.sortedBy { it.containingFile?.name?.endsWith(".d.ts") == true }.toTypedArray()
}
