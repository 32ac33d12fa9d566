/*
 * Implements the members of a record type and how each prints in type text: plain and computed
 * properties, call and construct signatures, and index signatures. A call signature derives its
 * member source from its function type's element and falls back to the empty source. Nested types
 * are written through the builder's list form with an empty separator.
 */
package com.intellij.lang.javascript.psi.types.recordImpl

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory
import com.intellij.psi.PsiElement

/** readonly name?: T; a name that is no identifier is quoted. */
open class PropertySignatureImpl(
  private val name: String,
  val jsType: JSType?,
  val isOptional: Boolean,
  val isReadonly: Boolean,
  private val memberSource: JSRecordType.MemberSource,
) : JSRecordType.PropertySignature {
  override fun getMemberName(): String = name

  override fun getMemberSource(): JSRecordType.MemberSource = memberSource

  override fun buildTypeText(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // For a readonly optional property a of type number this prints readonly a?: number; the type
    // goes in as a one-element list even when it is null.
    builder.append(if (isReadonly) "readonly " else "").append(nameText()).append(if (isOptional) "?: " else ": ").append(listOf(jsType), "", format)
  }

  /**
   * A name matching IDENTIFIER prints as is; any other name is quoted with inner double quotes
   * escaped, so my"x prints as "my\"x".
   */
  protected open fun nameText(): String = if (name.matches(IDENTIFIER)) name else "\"" + name.replace("\"", "\\\"") + "\""

  /** A property declared by the element. */
  constructor(name: String, jsType: JSType?, isOptional: Boolean, isReadonly: Boolean, source: PsiElement)
    : this(name, jsType, isOptional, isReadonly, JSRecordMemberSourceFactory.SingleMemberSource(source))

  private companion object {
    // The whole name must match: a letter, _ or $ followed by letters, digits, _ or $, or else
    // digits only. So foo_1 and 42 stay bare, while foo-bar is quoted.
    val IDENTIFIER = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*|\\d+")
  }
}

/** A property whose name is computed: [Symbol.iterator], named here by iterator. */
class ComputedPropertySignatureImpl(name: String, jsType: JSType?, isOptional: Boolean, isReadonly: Boolean, memberSource: JSRecordType.MemberSource)
  : PropertySignatureImpl(name, jsType, isOptional, isReadonly, memberSource) {
  /**
   * Skips the base class's quoting, so a member named iterator prints as [iterator].
   */
  override fun nameText(): String = "[$memberName]"
}

class CallSignatureImpl(private val isConstruct: Boolean, private val functionType: JSFunctionType) : JSRecordType.CallSignature {
  override fun isConstruct(): Boolean = isConstruct

  override fun getFunctionType(): JSFunctionType = functionType

  override fun getMemberSource(): JSRecordType.MemberSource =
    functionType.sourceElement?.let { JSRecordMemberSourceFactory.SingleMemberSource(it) } ?: JSRecordMemberSourceFactory.EmptyMemberSource.INSTANCE

  override fun buildTypeText(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // A construct signature is written with new in front, and ": " is handed to the function type
    // for its signature text.
    if (isConstruct) builder.append("new ")
    functionType.buildSignatureText(format, builder, ": ")
  }
}

/** [key: K]: T. */
class IndexSignatureImpl(
  private val keyType: JSType?,
  private val type: JSType?,
  private val memberSource: JSRecordType.MemberSource,
  private val isReadonly: Boolean,
) : JSRecordType.IndexSignature {
  override fun getMemberSource(): JSRecordType.MemberSource = memberSource

  override fun buildTypeText(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // The key is always named key: a readonly index signature with a string key and number values
    // prints readonly [key: string]: number.
    builder.append(if (isReadonly) "readonly [key: " else "[key: ").append(listOf(keyType), "", format).append("]: ").append(listOf(type), "", format)
  }
}
