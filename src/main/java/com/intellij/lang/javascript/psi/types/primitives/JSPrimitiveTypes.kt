/*
 * Defines the keyword types and the enum member literal types. Each keyword type passes its
 * keyword and its own constructor to the shared base, which prints the keyword and calls that
 * constructor to copy itself with a new source. The enum literal types extend the string and
 * number literal types, so they keep the value, but they print as Enum.Member.
 */
package com.intellij.lang.javascript.psi.types.primitives

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.util.ProcessingContext

/**
 * A type TypeScript names with a keyword: string, number, void...
 */
abstract class JSPrimitiveTypeImpl(
  source: JSTypeSource,
  private val keyword: String,
  private val copy: (JSTypeSource) -> JSType,
) : JSTypeBaseImpl(source) {
  /**
   * Calls the constructor reference the subclass passed in, so a JSStringType copies to a
   * JSStringType.
   */
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = copy(newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append(keyword)
  }

  /**
   * Only the keyword tells these types apart, and the subclass fixes it, so a same-class
   * comparison has nothing further to check.
   */
  override fun isEquivalentToWithSameClass(type: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean = true
}

class JSStringType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "string", ::JSStringType)
class JSNumberType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "number", ::JSNumberType)
class JSBooleanType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "boolean", ::JSBooleanType)
class JSBigIntType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "bigint", ::JSBigIntType)
class JSSymbolType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "symbol", ::JSSymbolType)
class JSVoidType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "void", ::JSVoidType)
class JSUndefinedType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "undefined", ::JSUndefinedType)
class JSNullType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "null", ::JSNullType)
class JSNeverType(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "never", ::JSNeverType)

/**
 * The type of one member of an enum, with its value: written E.A.
 */
interface TypeScriptEnumLiteralType : JSType {
  val enumName: String
  val fieldName: String

  /** The type with its value; the literal type carries the value itself. */
  fun resolveType(): TypeScriptEnumLiteralType = this
  /**
   * Computed from the type on each access, not stored.
   */
  val enumConstValue: EnumConstantValue get() = EnumConstantValue.of(this)
}

class TypeScriptEnumStringLiteralType(
  value: String,
  override val enumName: String,
  override val fieldName: String,
  source: JSTypeSource,
) : JSStringLiteralTypeImpl(value, false, source), TypeScriptEnumLiteralType {
  /**
   * The allowWidening argument is not used; the copy keeps the value and both names under the new
   * source.
   */
  override fun copy(source: JSTypeSource, allowWidening: Boolean): JSType = TypeScriptEnumStringLiteralType(value, enumName, fieldName, source)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // For enum Color with member Red whose value is "red", this prints Color.Red rather than the
    // quoted value.
    builder.append("$enumName.$fieldName")
  }
}

class TypeScriptEnumNumberLiteralType(
  value: Double,
  override val enumName: String,
  override val fieldName: String,
  source: JSTypeSource,
  valueAsString: String?,
) : JSNumberLiteralTypeImpl(value, false, source, valueAsString), TypeScriptEnumLiteralType {
  /**
   * Also passes valueAsString on, so the copy keeps it along with the value and names.
   */
  override fun copy(source: JSTypeSource, allowWidening: Boolean): JSType =
    TypeScriptEnumNumberLiteralType(value, enumName, fieldName, source, valueAsString)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("$enumName.$fieldName")
  }
}
