/*
 * Lists the keys each kind of transferred object's property map may hold, and the compiler's flag
 * bits the builder tests to pick a type's class. Entry names are matched against the exact JSON
 * member names, so renaming an entry stops that property from being read.
 */
package com.intellij.lang.typescript.tsc.gen

// The keys of the transferred objects: the compiler's property names, and the IDE's own entries (ide*), which the
// service never writes.

@Suppress("EnumEntryName")
enum class TypeObjectProperty : TscObjectProperty {
  flags, id, symbol, aliasSymbol, aliasTypeArguments, objectFlags, intrinsicName, value, freshType, regularType, nameType,
  properties, callSignatures, constructSignatures, indexInfos, target, resolvedTypeArguments, instantiations, mapper,
  types, origin, constituentMap, keyPropertyName, resolvedReducedType, resolvedProperties,
  resolvedBaseConstraint, resolvedIndexType, resolvedStringIndexType, constraint, isThisType, default, resolvedDefaultType,
  type, objectType, indexType, checkType, extendsType, resolvedTrueType, resolvedFalseType, baseType, texts,
  /**
   * Reading skips names starting with ide; the builder stores its context under
   * ideTypeCheckerContext on each Type and Symbol it builds.
   */
  ideTypeCheckerContext, ideCachedJSType
}

@Suppress("EnumEntryName")
enum class SymbolObjectProperty : TscObjectProperty {
  id, flags, escapedName, declarations, type, ideTypeCheckerContext
}

@Suppress("EnumEntryName")
enum class SignatureObjectProperty : TscObjectProperty {
  declaration, typeParameters, parameters, resolvedReturnType
}

@Suppress("EnumEntryName")
enum class IndexInfoObjectProperty : TscObjectProperty {
  keyType, type, declaration
}

@Suppress("EnumEntryName")
enum class NodeObjectProperty : TscObjectProperty {
  /**
   * A Node whose properties include fileName is built as a source file, any other as a plain node.
   */
  pos, end, parent, fileName, computedProperty
}

@Suppress("EnumEntryName")
enum class PseudoBigIntObjectProperty : TscObjectProperty {
  negative, base10Value
}

/**
 * The compiler's TypeFlags; a type has one of them, or a fixed combination such as boolean or union.
 */
@Suppress("ConstPropertyName")
object TypeFlagsValues {
  /**
   * Each flag is one bit, any being bit 0, so the builder tests them with intersects; e.g. union
   * is 1 shl 20, 1048576.
   */
  const val any: Int = 1
  const val unknown: Int = 1 shl 1
  const val string: Int = 1 shl 2
  const val number: Int = 1 shl 3
  const val boolean: Int = 1 shl 4
  const val enum: Int = 1 shl 5
  const val bigInt: Int = 1 shl 6
  const val stringLiteral: Int = 1 shl 7
  const val numberLiteral: Int = 1 shl 8
  const val booleanLiteral: Int = 1 shl 9
  const val enumLiteral: Int = 1 shl 10
  const val bigIntLiteral: Int = 1 shl 11
  const val ESSymbol: Int = 1 shl 12
  const val uniqueESSymbol: Int = 1 shl 13
  const val void: Int = 1 shl 14
  const val undefined: Int = 1 shl 15
  const val `null`: Int = 1 shl 16
  const val never: Int = 1 shl 17
  const val typeParameter: Int = 1 shl 18
  const val `object`: Int = 1 shl 19
  /**
   * The builder tests union first, then intersection, then object, so a type with several of these
   * bits takes the first.
   */
  const val union: Int = 1 shl 20
  const val intersection: Int = 1 shl 21
  const val index: Int = 1 shl 22
  const val indexedAccess: Int = 1 shl 23
  const val conditional: Int = 1 shl 24
  const val substitution: Int = 1 shl 25
  const val nonPrimitive: Int = 1 shl 26
  const val templateLiteral: Int = 1 shl 27
  const val stringMapping: Int = 1 shl 28
  /**
   * 128 + 256 + 2048 + 512 = 2944, so any type with one of the four literal bits intersects it.
   */
  const val literal: Int = stringLiteral or numberLiteral or bigIntLiteral or booleanLiteral
}

/**
 * The compiler's ObjectFlags that tell how an object type came to be.
 */
@Suppress("ConstPropertyName")
object ObjectFlagsValues {
  const val `class`: Int = 1
  const val `interface`: Int = 1 shl 1
  /**
   * With both reference (4) and anonymous (16) set, the builder makes a type reference, as it
   * tests reference first.
   */
  const val reference: Int = 1 shl 2
  const val tuple: Int = 1 shl 3
  const val anonymous: Int = 1 shl 4
}

/**
 * The compiler's SymbolFlags.
 */
@Suppress("ConstPropertyName")
object SymbolFlagsValues {
  const val optional: Int = 1 shl 24
}
