/*
 * Looks up an element type by name, returning null for unknown names; a lambda can implement it.
 */
package com.intellij.lang.javascript

import com.intellij.psi.tree.IElementType

fun interface JavaScriptStubElementTypeProvider {
  fun get(name: String): IElementType?
}
