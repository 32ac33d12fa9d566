package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement

/** A variable that the language declares without code, such as `arguments` in a function. */
abstract class ImplicitJSVariableImpl : JSImplicitElement {
  /**
   * Each implicit variable supplies its own type; null means none is known.
   */
  abstract fun getJSType(): JSType?
}
