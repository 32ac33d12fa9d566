package com.intellij.lang.javascript.psi.ecma6

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator
import com.intellij.lang.javascript.psi.types.JSLiteralType
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.psi.PsiElement

/**
 * The value of an enum member: the literal it is initialized with, or for a member without initializer the number
 * of the member before plus one, 0 for the first.
 */
class EnumConstantValue private constructor(private val field: PsiElement?, private val type: JSType?) {
  /** Whether the value is a literal, not computed. */
  val isLiteral: Boolean get() = type != null

  /**
   * The literal type of the value, from owner or else from the member; null for a value that is computed.
   */
  fun getExpandedJSType(owner: PsiElement?): JSType? = type?.withNewSource(JSTypeSourceFactory.createTypeSource(owner ?: field, true))

  /**
   * Null for a string value or a computed value.
   */
  val numericValue: Number? get() = (type as? JSNumberLiteralTypeImpl)?.value

  /** A string value in quotes. */
  val asString: String? get() = (type as? JSStringLiteralTypeImpl)?.value?.let { "\"$it\"" }

  companion object {
    /** The value a literal type has. */
    @JvmStatic
    fun of(type: JSType): EnumConstantValue = EnumConstantValue(null, type)

    @JvmStatic
    fun of(field: TypeScriptEnumField): EnumConstantValue {
      val initializer = field.initializer
      val type = if (initializer != null) JSTypeEvaluator.getTypeFromConstant(initializer)
      else {
        // The nearest enum field before this one. Other siblings, such as commas, whitespace or
        // comments, are passed over.
        val previous = generateSequence(field.prevSibling) { it.prevSibling }.filterIsInstance<TypeScriptEnumField>().firstOrNull()
        // Example: A = 5, B gives B the value 6. After a string or computed member there is no
        // number, so the value is null. Each call walks back over the members before it again.
        val value = if (previous == null) 0.0 else (of(previous).type as? JSNumberLiteralTypeImpl)?.let { it.value + 1 }
        value?.let { JSNumberLiteralTypeImpl(it, false, JSTypeSourceFactory.createTypeSource(field, true), null) }
      }
      // Set so that it does not widen, which keeps the literal type. A type that is not a literal
      // becomes null, marking a computed value.
      return EnumConstantValue(field, (type as? JSLiteralType)?.copyWithAllowWidening(false))
    }
  }
}
