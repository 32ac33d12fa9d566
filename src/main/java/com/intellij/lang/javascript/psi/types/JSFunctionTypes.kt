/*
 * Models function types and their parameters, and writes them as TypeScript text.
 * JSFunctionTypeImpl writes "(", then whatever buildParametersText adds, then each parameter's own
 * text, then the return separator and the return type. TypeScriptJSFunctionTypeImpl hooks into
 * that sequence to put its type parameter list in front and a this parameter first. A rest
 * parameter's type is stored wrapped in JSRestTypeImpl, and the parameter's text unwraps it so
 * "..." is written once, before the name. Each copyWithNewSource keeps every part except the
 * source.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl

/**
 * A parameter of a function type; the type of a rest parameter is a JSRestTypeImpl over the type of its array.
 */
data class JSParameterTypeDecoratorImpl(
  val name: String,
  val type: JSType?,
  val isOptional: Boolean,
  val isRest: Boolean,
  val isExplicitlyDeclared: Boolean,
) {
  fun buildTypeText(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // Writes the prefix, the name and the separator, then the type. For "...xs: number[]" the
    // stored JSRestTypeImpl(number[]) is unwrapped on the next line, so the text is not "...xs:
    // ...number[]". An optional a gives "a?: ".
    builder.append((if (isRest) "..." else "") + name + (if (isOptional) "?: " else ": "))
    builder.append(listOf((type as? JSRestTypeImpl)?.type ?: type), "", format)
  }
}

open class JSFunctionTypeImpl(
  source: JSTypeSource,
  final override val parameters: List<JSParameterTypeDecoratorImpl>,
  final override val returnType: JSType?,
) : JSTypeBaseImpl(source), JSFunctionType {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSFunctionTypeImpl(newSource, parameters, returnType)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) = buildSignatureText(format, builder, " => ")

  override fun buildSignatureText(format: TypeTextFormat, builder: JSTypeTextBuilder, returnSeparator: String) {
    builder.append("(")
    buildParametersText(format, builder)
    // Parameters are joined by ", ", so (a: string, b?: number) with " => " and void gives "(a:
    // string, b?: number) => void".
    parameters.forEachIndexed { i, parameter ->
      if (i > 0) builder.append(", ")
      parameter.buildTypeText(format, builder)
    }
    builder.append(")$returnSeparator").append(listOf(returnType), "", format)
  }

  /**
   * Empty here. It runs after "(" and before the first parameter, so a subclass can put text ahead
   * of the parameters.
   */
  protected open fun buildParametersText(format: TypeTextFormat, builder: JSTypeTextBuilder) {}
}

/**
 * A function type with type parameters, and maybe the type of this: <T>(this: X, a: T) => R.
 */
class TypeScriptJSFunctionTypeImpl(
  source: JSTypeSource,
  private val genericParameters: List<TypeScriptGenericDeclarationTypeImpl>,
  parameters: List<JSParameterTypeDecoratorImpl>,
  private val thisType: JSType?,
  returnType: JSType?,
) : JSFunctionTypeImpl(source, parameters, returnType) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType =
    TypeScriptJSFunctionTypeImpl(newSource, genericParameters, parameters, thisType, returnType)

  override fun buildSignatureText(format: TypeTextFormat, builder: JSTypeTextBuilder, returnSeparator: String) {
    if (genericParameters.isNotEmpty()) builder.append("<").append(genericParameters, ", ", format).append(">")
    super.buildSignatureText(format, builder, returnSeparator)
  }

  override fun buildParametersText(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // The ", " is added only when parameters follow, so a lone this gives "(this: X) => R" with no
    // trailing comma.
    thisType?.let { builder.append("this: ").append(listOf(it), "", format).append(if (parameters.isEmpty()) "" else ", ") }
  }
}

/**
 * The type of the values a rest parameter takes: ...T[].
 */
class JSRestTypeImpl(val type: JSType, source: JSTypeSource) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSRestTypeImpl(type, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("...")
    type.buildTypeText(format, builder)
  }
}
