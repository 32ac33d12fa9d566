package com.intellij.lang.typescript.tsc.types

import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.types.JSTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.typescript.tsc.TypeScriptCompilerSymbolTypeBuilder
import com.intellij.lang.typescript.tsc.TypeScriptCompilerTypeConverter
import com.intellij.lang.typescript.tsc.gen.ObjectFlagsValues
import com.intellij.lang.typescript.tsc.gen.ObjectType
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeReference
import com.intellij.lang.typescript.tsc.gen.intersects
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * An object type of the compiler: a class or interface by its name and type arguments, or else an object type by its
 * members, which come with the properties of the type.
 */
internal class TypeScriptCompilerObjectTypeImpl(
  tscType: ObjectType,
  project: Project,
  source: JSTypeSource = sourceOf(tscType, project),
) : TypeScriptCompilerTypeDelegate<ObjectType>(tscType, project, source) {

  /**
   * Properties are loaded into the compiler type before they are read, once per instance. A null
   * record prints as "{}".
   */
  private val record: JSRecordType? by lazy {
    converter.loadTypeProperties(tscType)
    project.service<TypeScriptCompilerRecordTypeBuilder>().buildRecordObject(
      tscType.properties, tscType.callSignatures, tscType.constructSignatures, tscType.indexInfos, source.sourceElement, source)
  }

  /**
   * The copy builds its own record again on first use.
   */
  override fun copyWithNewSource(newSource: JSTypeSource): JSType = TypeScriptCompilerObjectTypeImpl(tscType, project, newSource)

  /**
   * The class or interface and the type arguments of an instantiation; the symbol of the type and none for other
   * object types.
   */
  fun getSymbolAndTypeArguments(): Pair<Symbol?, List<Type>> =
    (tscType as? TypeReference)?.let { (it.target?.symbol ?: it.symbol) to it.resolvedTypeArguments.orEmpty() } ?: (tscType.symbol to emptyList())

  /** The class or interface type of the symbol, from its declarations. */
  fun buildBaseType(symbol: Symbol): JSType? = project.service<TypeScriptCompilerSymbolTypeBuilder>().buildTypeFromDeclarations(symbol, true)

  /**
   * Checks run in a fixed order: the alias, then a tuple, then a named type, and only then the
   * members. A type with an alias never reaches its structure.
   */
  override fun buildTypeTextImpl(format: TypeTextFormat, builder: JSTypeTextBuilder) {
    if (buildAliasedTypeText(format, builder)) return
    val (symbol, typeArguments) = getSymbolAndTypeArguments()
    // a tuple's target has no symbol: its elements are the type arguments
    if ((tscType as? TypeReference)?.target.let { it is ObjectType && it.objectFlags intersects ObjectFlagsValues.tuple }) {
      // A tuple's text comes from its type arguments, for example [string, number].
      return JSTupleTypeImpl(source, converter.convertTypeArguments(typeArguments)).buildTypeText(format, builder)
    }
    // A class, interface or reference prints as its name, with arguments when there are any. For
    // example Map<string, number>, or just Foo when there are none.
    if (symbol != null && tscType.objectFlags intersects (ObjectFlagsValues.`class` or ObjectFlagsValues.`interface` or ObjectFlagsValues.reference)) {
      val named = JSTypeImpl(symbol.escapedName, source, emptySet())
      val arguments = converter.convertTypeArguments(typeArguments)
      return (if (arguments.isEmpty()) named else JSGenericTypeImpl(source, named, arguments)).buildTypeText(format, builder)
    }
    val record = record
    if (record == null) {
      builder.append("{}")
      return
    }
    // A record whose only member is a plain call signature prints as a function type, for example
    // (x: number) => string. A construct signature, or more than one member, keeps the record
    // form.
    val function = record.typeMembers.singleOrNull() as? JSRecordType.CallSignature
    if (function != null && !function.isConstruct) function.functionType.buildTypeText(format, builder) else record.buildTypeText(format, builder)
  }

  private companion object {
    /**
     * The source is the PSI of the first declaration. Without a symbol, a declaration or its PSI,
     * it falls back to EMPTY_TS_EXPLICITLY_DECLARED.
     */
    fun sourceOf(tscType: ObjectType, project: Project): JSTypeSource =
      tscType.symbol?.declarations?.firstOrNull()?.let { project.service<TypeScriptCompilerTypeConverter>().findPsiElement(it) }
        ?.let { JSTypeSourceFactory.createTypeSource(it, true) } ?: JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED
  }
}
