package com.intellij.lang.javascript.psi.types.typescript

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.openapi.util.NotNullLazyValue

/**
 * A type parameter where it is used, as T in (a: T) => T; genericId is its name.
 */
class TypeScriptGenericParameterImpl(val genericId: String, source: JSTypeSource, val constraintType: JSType?, val isConst: Boolean)
  : JSTypeBaseImpl(source) {
  /**
   * A copy keeps the name, the constraint and the const flag; the text is the name alone.
   */
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptGenericParameterImpl(genericId, newSource, constraintType, isConst)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append(genericId)
  }
}

/**
 * A type parameter where it is declared: const T extends C = D. The constraint and default are computed when asked.
 */
class TypeScriptGenericDeclarationTypeImpl(
  private val genericId: String,
  private val constraint: NotNullLazyValue<JSType>?,
  private val default: NotNullLazyValue<JSType>?,
  source: JSTypeSource,
  private val isConst: Boolean,
) : JSTypeBaseImpl(source) {
  /**
   * The copy shares the same lazy values rather than taking new ones.
   */
  override fun copyWithNewSource(newSource: JSTypeSource): JSType =
    TypeScriptGenericDeclarationTypeImpl(genericId, constraint, default, newSource, isConst)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append(if (isConst) "const $genericId" else genericId)
    // Building the text computes the constraint and the default: const T extends string = "a".
    constraint?.let { builder.append(" extends "); it.value.buildTypeText(format, builder) }
    default?.let { builder.append(" = "); it.value.buildTypeText(format, builder) }
  }
}
