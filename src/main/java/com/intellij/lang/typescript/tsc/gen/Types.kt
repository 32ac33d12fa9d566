package com.intellij.lang.typescript.tsc.gen

// The objects of the compiler's type checker, as the service transfers them (see TscObjectDeserializer): the types,
// their signatures and index infos, and the syntax nodes of declarations. Absent properties read as null.

interface Type {
  /**
   * 0 when the type came without its body; check hasTypeBody before relying on flags.
   */
  val flags: Int
  val id: Int
  val symbol: Symbol?
  val aliasSymbol: Symbol?
  val aliasTypeArguments: List<Type>?
}

interface IntrinsicType : Type {
  val intrinsicName: String
}

interface LiteralType : Type {
  /** The type of the literal where it was written; for that type itself this is the same object. */
  val freshType: Type?
  val value: Any?
}

/** true and false: intrinsic types that are literals too. */
interface FreshableIntrinsicType : IntrinsicType, LiteralType

interface StringLiteralType : LiteralType {
  override val value: String
}

interface NumberLiteralType : LiteralType {
  /** An Int or a Double. */
  override val value: Number
}

/** The value of a bigint literal: its digits and its sign. */
interface PseudoBigInt {
  val negative: Boolean
  val base10Value: String
}

interface ObjectType : Type {
  /**
   * Bits from ObjectFlagsValues, kept apart from flags.
   */
  val objectFlags: Int
  val properties: List<Symbol>?
  val callSignatures: List<Signature>?
  val constructSignatures: List<Signature>?
  val indexInfos: List<IndexInfo>?
}

/** An instantiation of a generic class or interface, or a tuple or array. */
interface TypeReference : ObjectType {
  val target: Type?
  val resolvedTypeArguments: List<Type>?
}

interface AnonymousType : ObjectType {
  val instantiations: Map<String, Type>?
  val mapper: Any?
  val target: AnonymousType?
}

interface UnionOrIntersectionType : Type {
  /**
   * Not null by contract; the implementations fail on read when types is absent.
   */
  val types: List<Type>
}

interface UnionType : UnionOrIntersectionType {
  val constituentMap: Map<Int, Type>?
  val keyPropertyName: String?
  val origin: Type?
  val regularType: UnionType?
  val resolvedReducedType: Type?
}

interface IntersectionType : UnionOrIntersectionType

interface InstantiableType : Type {
  val resolvedBaseConstraint: Type?
  val resolvedIndexType: IndexType?
  val resolvedStringIndexType: IndexType?
}

interface TypeParameter : InstantiableType {
  val constraint: Type?
  val isThisType: Boolean?
  val default: Type?
  val resolvedDefaultType: Type?
}

/** keyof type. */
interface IndexType : InstantiableType {
  val type: Type
}

interface IndexedAccessType : InstantiableType {
  val objectType: Type?
  val indexType: Type?
}

interface ConditionalType : InstantiableType {
  val checkType: Type
  val extendsType: Type
  val resolvedTrueType: Type?
  val resolvedFalseType: Type?
}

interface SubstitutionType : InstantiableType {
  val baseType: Type
}

interface TemplateLiteralType : InstantiableType {
  /** The text before, between and after the types; one more than the types. */
  val texts: List<String>
  val types: List<Type>
}

interface Signature {
  val declaration: Node?
  val typeParameters: List<TypeParameter>?
  val parameters: List<Symbol>
  /**
   * Null when the service sent no resolved return type.
   */
  val resolvedReturnType: Type?
}

interface IndexInfo {
  /**
   * The type of the key, e.g. string for an index signature [key: string]: T.
   */
  val keyType: Type
  val type: Type
  val declaration: Declaration?
}

/** A syntax node; pos and end are offsets in the text of its file as the compiler read it. */
interface Node {
  val parent: Node?
  val pos: Int
  val end: Int
}

/**
 * Every transferred node is built as a Declaration, so any node can stand where a declaration is
 * expected.
 */
interface Declaration : Node

interface SourceFile : Declaration {
  val fileName: String
}
