package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.JSType

/** Types that stand for declarations by name. */
object JSNamedType {
  /**
   * Only a JSTypeImpl matches; its CODE text is its name, so Foo matches "Foo" and nothing else.
   */
  @JvmStatic
  fun isNamedTypeWithName(type: JSType?, name: String): Boolean = type is JSTypeImpl && type.getTypeText(JSTypeBaseImpl.TypeTextFormat.CODE) == name
}
