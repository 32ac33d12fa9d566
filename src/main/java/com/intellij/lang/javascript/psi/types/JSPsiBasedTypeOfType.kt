package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.psi.PsiElement

/** The type of an element, not evaluated yet: `typeof element`. */
class JSPsiBasedTypeOfType(val element: PsiElement, source: JSTypeSource) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSPsiBasedTypeOfType(element, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // The element's text as it stands in the file: `typeof a.b` for the reference a.b.
    builder.append("typeof " + element.text)
  }
}

/** Visits a type; [Checks] tells how deep. */
open class JSRecursiveTypeVisitor(private val checks: Checks) {
  /**
   * SIMPLE is the only depth.
   */
  enum class Checks { SIMPLE }

  /**
   * Does nothing unless overridden.
   */
  open fun visitJSType(type: JSType) {}
}
