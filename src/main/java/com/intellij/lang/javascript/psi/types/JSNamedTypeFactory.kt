/*
 * Types that stand for a name: the any, unknown and object keywords, types named after their
 * declarations, and classes or namespaces by qualified name, along with a factory for the
 * primitive types. JSTypeImpl writes only its name. When asked for its members, it takes its first
 * declaration, or resolves the reference inside the TypeScriptSingleType it came from. If that is
 * a JSClass, it builds the record through TypeScriptTypeParser.buildTypeFromClass; otherwise it
 * falls back to the base record, which for a type that is no record has no members.
 * JSNamespaceImpl writes its qualified name, with typeof in front in the static context.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.JSElementBase
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.types.primitives.*
import com.intellij.psi.PsiElement

/**
 * The constructor is private, so instances come from get, which makes a new one on each call. The
 * constructor reference handed to the superclass builds a JSAnyType from a source.
 */
class JSAnyType private constructor(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "any", ::JSAnyType) {
  companion object {
    @JvmStatic
    fun get(source: JSTypeSource): JSAnyType = JSAnyType(source)
  }
}

class JSUnknownType private constructor(source: JSTypeSource) : JSPrimitiveTypeImpl(source, "unknown", ::JSUnknownType) {
  companion object {
    /**
     * One shared instance with the empty source, not explicitly declared. The parser's unknown
     * keyword returns it whatever source it is given.
     */
    @JvmField
    val TS_INSTANCE: JSUnknownType = JSUnknownType(JSTypeSource.EMPTY_TS)
  }
}

/** TypeScript's `object`: any value that is not a primitive. */
class TypeScriptObjectJSTypeImpl(source: JSTypeSource, private val typeContext: JSTypeContext)
  : JSPrimitiveTypeImpl(source, "object", { TypeScriptObjectJSTypeImpl(it, typeContext) })

/**
 * A type by the name of its declarations: a class, interface, enum or type alias.
 */
class JSTypeImpl(private val name: String, source: JSTypeSource, private val declarations: Set<PsiElement>) : JSTypeBaseImpl(source) {
  // The copy is handed the same declarations set.
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSTypeImpl(name, newSource, declarations)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    builder.append(name)
  }

  /** The members of the declaration, or of the one the written name resolves to: an interface, an alias's object type, a class. */
  override fun asRecordTypeNoCache(): JSRecordType =
    (declarations.firstOrNull() ?: (source.sourceElement as? TypeScriptSingleType)?.children?.firstNotNullOfOrNull { it as? JSReferenceExpression }?.resolve())
      .let { it as? JSClass }?.let { TypeScriptTypeParser.buildTypeFromClass(it, false, false) } ?: super.asRecordTypeNoCache()

  companion object {
    // The source is explicitly declared and points at the first element the set yields, or at no
    // element when the set is empty.
    @JvmStatic
    fun fromDeclarations(name: String, declarations: Set<PsiElement>): JSTypeImpl =
      JSTypeImpl(name, JSTypeSourceFactory.createTypeSource(declarations.firstOrNull(), true), declarations)
  }
}

/**
 * A class, enum or namespace by its qualified name: its instances, or in the static context the class itself,
 * `typeof A.B`.
 */
class JSNamespaceImpl(val qualifiedName: JSQualifiedNameImpl, val jsContext: JSContext, source: JSTypeSource) : JSTypeBaseImpl(source) {
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = JSNamespaceImpl(qualifiedName, jsContext, newSource)

  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    // In the static context A.B is written typeof A.B, meaning the class itself. In the instance
    // context it is the qualified name's string form.
    builder.append(if (jsContext == JSContext.STATIC) "typeof $qualifiedName" else qualifiedName.toString())
  }
}

/**
 * Each primitive factory makes a fresh type from the given source. createNamespace gives null for
 * a null name, and buildProvidedNamespace always uses the instance context with strict off.
 */
object JSNamedTypeFactory {
  @JvmStatic fun createStringPrimitiveType(source: JSTypeSource): JSType = JSStringType(source)
  @JvmStatic fun createNumberPrimitiveType(source: JSTypeSource): JSType = JSNumberType(source)
  @JvmStatic fun createBooleanPrimitiveType(source: JSTypeSource): JSType = JSBooleanType(source)
  @JvmStatic fun createBigIntPrimitiveType(source: JSTypeSource): JSType = JSBigIntType(source)
  @JvmStatic fun createSymbolPrimitiveType(source: JSTypeSource): JSType = JSSymbolType(source)
  @JvmStatic fun createVoidType(source: JSTypeSource): JSType = JSVoidType(source)
  @JvmStatic fun createUndefinedType(source: JSTypeSource): JSType = JSUndefinedType(source)
  @JvmStatic fun createNullType(source: JSTypeSource): JSType = JSNullType(source)
  @JvmStatic fun createNeverType(source: JSTypeSource): JSType = JSNeverType(source)

  /** Null without a name. */
  @JvmStatic
  fun createNamespace(qualifiedName: JSQualifiedNameImpl?, context: JSContext, sourceElement: PsiElement?,
                      explicitlyDeclared: Boolean, strict: Boolean): JSType? =
    qualifiedName?.let { JSNamespaceImpl(it, context, JSTypeSource(sourceElement, explicitlyDeclared, strict)) }

  /** The instance type of a declaration, by its qualified name. */
  @JvmStatic
  fun buildProvidedNamespace(element: JSElementBase, explicitlyDeclared: Boolean): JSType? =
    createNamespace(JSQualifiedNameImpl.fromQualifiedNamedElement(element), JSContext.INSTANCE, element, explicitlyDeclared, false)
}
