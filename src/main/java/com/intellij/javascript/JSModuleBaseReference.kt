package com.intellij.javascript

import com.intellij.psi.PsiReference

/** A reference to a module, ranked by the kind of lookup that made it. */
interface JSModuleBaseReference : PsiReference {
  /**
   * Each kind of lookup that made the reference gives this weight.
   */
  fun getWeight(): Int

  /**
   * Each kind of lookup carries a fixed weight for ranking module references.
   */
  enum class ModuleTypes(private val weight: Int) {
    PACKAGE_JSON_MAPPING(10);

    fun weight(): Int = weight
  }
}
