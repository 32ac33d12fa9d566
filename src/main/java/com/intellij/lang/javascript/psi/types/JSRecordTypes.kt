/*
 * Object types described by their members, and the sources those members point back to.
 * JSSimpleRecordTypeImpl holds the member list and writes it inside braces;
 * JSFreshObjectLiteralTypeImpl differs from it only by class. JSRecordMemberSourceFactory makes
 * member sources that hold one element, none, or a list found on first request.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.psi.PsiElement

/**
 * An object type by its members: {a: string; (x: number): void}.
 */
open class JSSimpleRecordTypeImpl(source: JSTypeSource, private val members: List<JSRecordType.TypeMember>) : JSTypeBaseImpl(source), JSRecordType {
  override fun getTypeMembers(): List<JSRecordType.TypeMember> = members

  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSSimpleRecordTypeImpl(newSource, members)

  /**
   * Members are joined by "; " with no spaces just inside the braces, and no members gives {}.
   */
  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append("{")
    members.forEachIndexed { i, member ->
      if (i > 0) builder.append("; ")
      member.buildTypeText(format, builder)
    }
    builder.append("}")
  }
}

/**
 * The type of an object literal where it is written: its properties are all the object has.
 */
class JSFreshObjectLiteralTypeImpl(source: JSTypeSource, members: List<JSRecordType.TypeMember>) : JSSimpleRecordTypeImpl(source, members) {
  /**
   * Overridden so that a copy with a new source stays fresh. The inherited copy would make a plain
   * record, which isEquivalentTo, since it compares classes, would treat as a different type.
   */
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSFreshObjectLiteralTypeImpl(newSource, typeMembers)
}

object JSRecordMemberSourceFactory {
  class SingleMemberSource(private val element: PsiElement) : JSRecordType.MemberSource {
    override fun getKind(): JSRecordType.MemberSourceKind = JSRecordType.MemberSourceKind.Single
    override fun getAllSourceElements(): List<PsiElement> = listOf(element)
  }

  /**
   * A single shared instance, reached through INSTANCE, since the constructor is private.
   */
  class EmptyMemberSource private constructor() : JSRecordType.MemberSource {
    override fun getKind(): JSRecordType.MemberSourceKind = JSRecordType.MemberSourceKind.None
    override fun getAllSourceElements(): List<PsiElement> = emptyList()

    companion object {
      @JvmField
      val INSTANCE: EmptyMemberSource = EmptyMemberSource()
    }
  }

  /** The declarations are looked for when first asked. */
  class LazyMemberSource(private val kind: JSRecordType.MemberSourceKind, elements: () -> List<PsiElement>) : JSRecordType.MemberSource {
    /**
     * The supplier runs once, on the first getAllSourceElements call, and its list is returned
     * from then on.
     */
    private val myElements by lazy(elements)
    override fun getKind(): JSRecordType.MemberSourceKind = kind
    override fun getAllSourceElements(): List<PsiElement> = myElements
  }
}
