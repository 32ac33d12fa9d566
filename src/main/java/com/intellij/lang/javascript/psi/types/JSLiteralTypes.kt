/*
 * Literal types: the type of a single string, number, bigint, boolean or unique symbol value.
 * JSPrimitiveLiteralType keeps the widening flag and routes both kinds of copy through one
 * abstract copy, so each subclass only says how to rebuild itself around its value. Each type's
 * text is its value written as a TypeScript literal.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import java.math.BigInteger

/**
 * The type of one value, such as "a" or 1.
 */
interface JSLiteralType : JSType {
  /** Whether the type widens to its primitive where the value can change, as `let a = 1` gives number. */
  val isAllowWidening: Boolean

  fun copyWithAllowWidening(allowWidening: Boolean): JSType
}

abstract class JSPrimitiveLiteralType(final override val isAllowWidening: Boolean, source: JSTypeSource) : JSTypeBaseImpl(source), JSLiteralType {
  abstract val value: Any

  protected abstract fun copy(source: JSTypeSource, allowWidening: Boolean): JSType

  final override fun copyWithNewSource(newSource: JSTypeSource): JSType = copy(newSource, isAllowWidening)

  /**
   * Returns the same instance when the flag already matches, so no object is made. Otherwise the
   * source is kept and only the flag changes.
   */
  final override fun copyWithAllowWidening(allowWidening: Boolean): JSType =
    if (allowWidening == isAllowWidening) this else copy(source, allowWidening)
}

open class JSStringLiteralTypeImpl(override val value: String, allowWidening: Boolean, source: JSTypeSource)
  : JSPrimitiveLiteralType(allowWidening, source) {
  override fun copy(source: JSTypeSource, allowWidening: Boolean): JSType = JSStringLiteralTypeImpl(value, allowWidening, source)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // Backslashes are escaped first, because escaping them after the quotes and newlines would
    // double the backslashes just added. The value a"b is written as "a\"b".
    builder.append("\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"")
  }
}

/**
 * valueAsString is the number as written, when known.
 */
open class JSNumberLiteralTypeImpl(
  override val value: Double,
  allowWidening: Boolean,
  source: JSTypeSource,
  protected val valueAsString: String?,
) : JSPrimitiveLiteralType(allowWidening, source) {
  override fun copy(source: JSTypeSource, allowWidening: Boolean): JSType = JSNumberLiteralTypeImpl(value, allowWidening, source, valueAsString)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // The written form wins when known. Otherwise a whole value below 1e21 in magnitude prints
    // without a fraction, so 3.0 gives 3, not 3.0. Values such as 0.5 use Double.toString, and so
    // do NaN and the infinities, whose remainder is NaN rather than zero.
    builder.append(valueAsString ?: if (value % 1.0 == 0.0 && Math.abs(value) < 1e21) value.toLong().toString() else value.toString())
  }
}

class JSBigIntLiteralTypeImpl(
  override val value: BigInteger,
  allowWidening: Boolean,
  source: JSTypeSource,
  private val valueAsString: String,
) : JSPrimitiveLiteralType(allowWidening, source) {
  override fun copy(source: JSTypeSource, allowWidening: Boolean): JSType = JSBigIntLiteralTypeImpl(value, allowWidening, source, valueAsString)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // The text is the number as written plus n, so "10" gives 10n.
    builder.append(valueAsString + "n")
  }
}

class JSBooleanLiteralTypeImpl(override val value: Boolean, allowWidening: Boolean, source: JSTypeSource)
  : JSPrimitiveLiteralType(allowWidening, source) {
  override fun copy(source: JSTypeSource, allowWidening: Boolean): JSType = JSBooleanLiteralTypeImpl(value, allowWidening, source)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append(value.toString())
  }
}

/**
 * The type of one symbol value, `unique symbol`; like a literal, it widens to symbol.
 */
class JSUniqueSymbolTypeImpl(source: JSTypeSource, private val typeContext: JSTypeContext, override val isAllowWidening: Boolean)
  : JSTypeBaseImpl(source), JSLiteralType {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSUniqueSymbolTypeImpl(newSource, typeContext, isAllowWidening)

  /**
   * Unlike the primitive literal types, this always makes a new instance, even when the flag is
   * unchanged.
   */
  override fun copyWithAllowWidening(allowWidening: Boolean): JSType = JSUniqueSymbolTypeImpl(source, typeContext, allowWidening)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("unique symbol")
  }
}
