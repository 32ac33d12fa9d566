/*
 * Types built from other types: generic instantiations, tuples, the this type, keyof, indexed
 * access and template literals. Each class holds its component types and writes its text by
 * putting fixed punctuation around the components' own buildTypeText or the builder's list form,
 * so text is produced recursively down the type tree. A copy with a new source reuses the same
 * components. Template literal types are made only through createType, since their constructor is
 * private, and createType turns a template with no types into a plain string literal type.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder

/**
 * A generic type with its type arguments: Map<K, V>; an array is written T[].
 */
open class JSGenericTypeImpl(source: JSTypeSource, val type: JSType, val arguments: List<JSType>) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSGenericTypeImpl(newSource, type, arguments)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // A generic over the this type writes just "this", and its arguments are not written.
    if (type is TypeScriptGenericThisTypeImpl) return type.buildTypeText(format, builder)
    val baseText = type.getTypeText(format)
    // Only a base named Array with exactly one argument takes the short form, so Array<string>
    // gives string[]. Array<A, B> and every other name fall to the else branch, as in Map<K, V>.
    if (baseText == "Array" && arguments.size == 1) {
      val element = arguments[0]
      // A function, union or intersection element is bracketed, giving (A | B)[] and (() =>
      // void)[], because A | B[] would read as a union with an array.
      val parenthesized = element is JSFunctionType || element is JSUnionOrIntersectionType
      builder.append(if (parenthesized) "(" else "").append(arguments, "", format).append(if (parenthesized) ")[]" else "[]")
    }
    else {
      builder.append(baseText).append("<").append(arguments, ", ", format).append(">")
    }
  }
}

/** A tuple type: [A, B]. */
class JSTupleTypeImpl(source: JSTypeSource, val types: List<JSType>) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSTupleTypeImpl(newSource, types)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("[").append(types, ", ", format).append("]")
  }
}

/**
 * The type of this within a class or interface; baseType is the class or interface.
 */
class TypeScriptGenericThisTypeImpl(source: JSTypeSource, val baseType: JSType?) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptGenericThisTypeImpl(newSource, baseType)

  /**
   * Always "this", whatever baseType holds.
   */
  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("this")
  }
}

/** keyof T. */
class TypeScriptTypeOperatorJSTypeImplNoSubstitute(private val type: JSType, source: JSTypeSource) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptTypeOperatorJSTypeImplNoSubstitute(type, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("keyof ")
    type.buildTypeText(format, builder)
  }
}

/** T[K]. */
class TypeScriptIndexedAccessJSTypeImplNoSubstitute(private val objectType: JSType, private val indexType: JSType, source: JSTypeSource)
  : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptIndexedAccessJSTypeImplNoSubstitute(objectType, indexType, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    objectType.buildTypeText(format, builder)
    builder.append("[")
    indexType.buildTypeText(format, builder)
    builder.append("]")
  }
}

/**
 * `a${T}b`: the texts around the types.
 */
class TypeScriptTemplateLiteralJSTypeImpl private constructor(private val texts: List<String>, private val types: List<JSType>, source: JSTypeSource)
  : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptTemplateLiteralJSTypeImpl(texts, types, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("`")
    texts.forEachIndexed { i, text ->
      builder.append(text)
      // Type i is written after text i only when another text follows it. So texts ["a", "b"] with
      // types [T] give `a${T}b`.
      types.getOrNull(i)?.takeIf { i < texts.size - 1 }?.let { builder.append("\${"); it.buildTypeText(format, builder); builder.append("}") }
    }
    builder.append("`")
  }

  /**
   * createType(["ab"], [], ...) gives the string literal type "ab", with the texts joined with
   * nothing between them.
   */
  companion object {
    /** Without types, the template is the string literal of its text. */
    @JvmStatic
    fun createType(texts: List<String>, types: List<JSType>, allowWidening: Boolean, source: JSTypeSource): JSType =
      if (types.isEmpty()) JSStringLiteralTypeImpl(texts.joinToString(""), allowWidening, source)
      else TypeScriptTemplateLiteralJSTypeImpl(texts, types, source)
  }
}
