package com.intellij.lang.javascript.psi.ecma6.impl

import com.intellij.lang.javascript.psi.stubs.JSImplicitElement

/** An implicit element local to the element that provides it: of the kind it is given, else of that element's kind. */
abstract class JSLocalImplicitElementImpl : JSImplicitElement {
  /**
   * Null means the element takes the kind of the element that provides it.
   */
  abstract fun getExplicitKind(): JSImplicitElement.Type?
}
