/*
 * Implements the gen-model interfaces as views over a TscDataMap: each getter reads its key on
 * every call and casts, so nothing is cached and a map swapped in by update is seen at once.
 * TscObjectBuilder picks the class from the flags and only then fills the map. A non-null getter
 * whose key is absent throws; nullable ones read null, and a few fall back to 0, false or an empty
 * list.
 */
@file:Suppress("UNCHECKED_CAST")

package com.intellij.lang.typescript.tsc.gen

// The objects of the gen model over their property maps: each property reads its key and casts it.

open class TypeBase(override val data: TscDataMap<TypeObjectProperty>) : TscObject<TypeObjectProperty>, Type {
  /** 0 for a type sent without its body, see hasTypeBody. */
  override val flags: Int get() = data[TypeObjectProperty.flags] as Int? ?: 0
  /**
   * Throws for a type without id; only an Int id makes the builder keep the type in the checker's
   * data.
   */
  override val id: Int get() = data[TypeObjectProperty.id] as Int
  override val symbol: Symbol? get() = data[TypeObjectProperty.symbol] as Symbol?
  override val aliasSymbol: Symbol? get() = data[TypeObjectProperty.aliasSymbol] as Symbol?
  override val aliasTypeArguments: List<Type>? get() = data[TypeObjectProperty.aliasTypeArguments] as List<Type>?
}

/**
 * Built when no tested flag matched but intrinsicName is present, e.g. flags 4 (string) with its
 * name.
 */
internal open class IntrinsicTypeBase(data: TscDataMap<TypeObjectProperty>) : TypeBase(data), IntrinsicType {
  override val intrinsicName: String get() = data[TypeObjectProperty.intrinsicName] as String
}

/**
 * Built for the bigIntLiteral bit (2048); value is then whatever object the service wrote, such as
 * a PseudoBigInt.
 */
internal open class LiteralTypeBase(data: TscDataMap<TypeObjectProperty>) : TypeBase(data), LiteralType {
  override val freshType: Type? get() = data[TypeObjectProperty.freshType] as Type?
  override val value: Any? get() = data[TypeObjectProperty.value]
}

/**
 * The booleanLiteral bit (512) is tested before string and number literals, so these types carry
 * both an intrinsic name and a literal value.
 */
internal class FreshableIntrinsicTypeBase(data: TscDataMap<TypeObjectProperty>) : LiteralTypeBase(data), FreshableIntrinsicType {
  override val intrinsicName: String get() = data[TypeObjectProperty.intrinsicName] as String
}

internal class StringLiteralTypeBase(data: TscDataMap<TypeObjectProperty>) : LiteralTypeBase(data), StringLiteralType {
  override val value: String get() = data[TypeObjectProperty.value] as String
}

internal class NumberLiteralTypeBase(data: TscDataMap<TypeObjectProperty>) : LiteralTypeBase(data), NumberLiteralType {
  /**
   * Cast to Number, not Int, so either numeric form read from the service passes.
   */
  override val value: Number get() = data[TypeObjectProperty.value] as Number
}

/**
 * Built for the object bit when objectFlags has neither reference nor anonymous, e.g. objectFlags
 * 1 or 2; also the base of type references.
 */
open class ObjectTypeBase(data: TscDataMap<TypeObjectProperty>) : TypeBase(data), ObjectType {
  /**
   * Absent reads as 0, so intersects tests on it find no bits set.
   */
  override val objectFlags: Int get() = data[TypeObjectProperty.objectFlags] as Int? ?: 0
  override val properties: List<Symbol>? get() = data[TypeObjectProperty.properties] as List<Symbol>?
  override val callSignatures: List<Signature>? get() = data[TypeObjectProperty.callSignatures] as List<Signature>?
  override val constructSignatures: List<Signature>? get() = data[TypeObjectProperty.constructSignatures] as List<Signature>?
  override val indexInfos: List<IndexInfo>? get() = data[TypeObjectProperty.indexInfos] as List<IndexInfo>?
}

internal class TypeReferenceBase(data: TscDataMap<TypeObjectProperty>) : ObjectTypeBase(data), TypeReference {
  override val target: Type? get() = data[TypeObjectProperty.target] as Type?
  override val resolvedTypeArguments: List<Type>? get() = data[TypeObjectProperty.resolvedTypeArguments] as List<Type>?
}

open class UnionOrIntersectionTypeBase(data: TscDataMap<TypeObjectProperty>) : TypeBase(data), UnionOrIntersectionType {
  /**
   * Non-null: a union or intersection whose types key is absent throws on read.
   */
  override val types: List<Type> get() = data[TypeObjectProperty.types] as List<Type>
}

/**
 * Built for the intersection bit (1 shl 21) only when the union bit is clear.
 */
internal class IntersectionTypeBase(data: TscDataMap<TypeObjectProperty>) : UnionOrIntersectionTypeBase(data), IntersectionType

/**
 * Built for the typeParameter bit (1 shl 18) when the union, intersection and object bits are
 * clear; isThisType stays nullable, so absent reads null, not false.
 */
internal class TypeParameterBase(data: TscDataMap<TypeObjectProperty>) : InstantiableTypeBase(data), TypeParameter {
  override val constraint: Type? get() = data[TypeObjectProperty.constraint] as Type?
  override val isThisType: Boolean? get() = data[TypeObjectProperty.isThisType] as Boolean?
  override val default: Type? get() = data[TypeObjectProperty.default] as Type?
  override val resolvedDefaultType: Type? get() = data[TypeObjectProperty.resolvedDefaultType] as Type?
}

internal class IndexTypeBase(data: TscDataMap<TypeObjectProperty>) : InstantiableTypeBase(data), IndexType {
  /**
   * Non-null: throws when the service omitted the operand of keyof.
   */
  override val type: Type get() = data[TypeObjectProperty.type] as Type
}

internal class IndexedAccessTypeBase(data: TscDataMap<TypeObjectProperty>) : InstantiableTypeBase(data), IndexedAccessType {
  override val objectType: Type? get() = data[TypeObjectProperty.objectType] as Type?
  override val indexType: Type? get() = data[TypeObjectProperty.indexType] as Type?
}

/**
 * checkType and extendsType are read as required and throw when absent; the resolved branches read
 * null when absent.
 */
internal class ConditionalTypeBase(data: TscDataMap<TypeObjectProperty>) : InstantiableTypeBase(data), ConditionalType {
  override val checkType: Type get() = data[TypeObjectProperty.checkType] as Type
  override val extendsType: Type get() = data[TypeObjectProperty.extendsType] as Type
  override val resolvedTrueType: Type? get() = data[TypeObjectProperty.resolvedTrueType] as Type?
  override val resolvedFalseType: Type? get() = data[TypeObjectProperty.resolvedFalseType] as Type?
}

internal class SubstitutionTypeBase(data: TscDataMap<TypeObjectProperty>) : InstantiableTypeBase(data), SubstitutionType {
  override val baseType: Type get() = data[TypeObjectProperty.baseType] as Type
}

internal class TemplateLiteralTypeBase(data: TscDataMap<TypeObjectProperty>) : InstantiableTypeBase(data), TemplateLiteralType {
  /**
   * texts has one more entry than types: `a${T}b` gives texts [a, b] and types [T].
   */
  override val texts: List<String> get() = data[TypeObjectProperty.texts] as List<String>
  override val types: List<Type> get() = data[TypeObjectProperty.types] as List<Type>
}

/**
 * Symbol is a Java interface, so the view uses get methods; flags fall back to 0, while id and
 * escapedName throw when absent.
 */
class SymbolBase(override val data: TscDataMap<SymbolObjectProperty>) : TscObject<SymbolObjectProperty>, Symbol {
  override fun getId(): Int = data[SymbolObjectProperty.id] as Int
  override fun getFlags(): Int = data[SymbolObjectProperty.flags] as Int? ?: 0
  override fun getEscapedName(): String = data[SymbolObjectProperty.escapedName] as String
  override fun getDeclarations(): List<Declaration>? = data[SymbolObjectProperty.declarations] as List<Declaration>?
}

/**
 * parameters reads as an empty list when absent, so callers can iterate it without a null check.
 */
internal class SignatureBase(override val data: TscDataMap<SignatureObjectProperty>) : TscObject<SignatureObjectProperty>, Signature {
  override val declaration: Node? get() = data[SignatureObjectProperty.declaration] as Node?
  override val typeParameters: List<TypeParameter>? get() = data[SignatureObjectProperty.typeParameters] as List<TypeParameter>?
  override val parameters: List<Symbol> get() = data[SignatureObjectProperty.parameters] as List<Symbol>? ?: emptyList()
  override val resolvedReturnType: Type? get() = data[SignatureObjectProperty.resolvedReturnType] as Type?
}

internal class IndexInfoBase(override val data: TscDataMap<IndexInfoObjectProperty>) : TscObject<IndexInfoObjectProperty>, IndexInfo {
  override val keyType: Type get() = data[IndexInfoObjectProperty.keyType] as Type
  override val type: Type get() = data[IndexInfoObjectProperty.type] as Type
  override val declaration: Declaration? get() = data[IndexInfoObjectProperty.declaration] as Declaration?
}

/**
 * Implements Declaration so a node built from any Node object can fill declaration lists and
 * fields.
 */
internal open class NodeBase(override val data: TscDataMap<NodeObjectProperty>) : TscObject<NodeObjectProperty>, Declaration {
  override val parent: Node? get() = data[NodeObjectProperty.parent] as Node?
  override val pos: Int get() = data[NodeObjectProperty.pos] as Int
  override val end: Int get() = data[NodeObjectProperty.end] as Int
}

internal class SourceFileBase(data: TscDataMap<NodeObjectProperty>) : NodeBase(data), SourceFile {
  override val fileName: String get() = data[NodeObjectProperty.fileName] as String
}

internal class PseudoBigIntBase(override val data: TscDataMap<PseudoBigIntObjectProperty>) : TscObject<PseudoBigIntObjectProperty>, PseudoBigInt {
  /**
   * Absent reads as false, so a missing sign means non-negative.
   */
  override val negative: Boolean get() = data[PseudoBigIntObjectProperty.negative] as Boolean? ?: false
  override val base10Value: String get() = data[PseudoBigIntObjectProperty.base10Value] as String
}
