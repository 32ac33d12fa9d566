@file:Suppress("UNCHECKED_CAST")

package com.intellij.lang.typescript.tsc.gen

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.lang.typescript.tsc.TypeScriptCompilerCheckerTransferredData
import com.intellij.lang.typescript.tsc.gen.TypeFlagsValues as TypeFlags

// The objects of a type checker as the service writes them in the body of a type answer:
// - an object is a JSON object whose "@kind" is Type, Symbol, Signature, IndexInfo, Node or PseudoBigInt; its other
//   members are its properties by the compiler's names (TypeObjectProperty...), e.g. {"@kind":"Type","flags":4,"id":14}.
//   Members that are not properties of the kind, such as the answer's ideProjectId, are skipped;
// - a property is a number, string, boolean, object or array of these. A Node of a source file has its fileName;
// - objects are numbered from 0 in the order they begin in the text, and an object written again is {"@ref": number};
// - a type sent before for the same checker may be written as its id alone, {"@kind":"Type","id":14}.

interface TscElementDeserializer<T> {
  /**
   * Reads one JSON element; idToObject holds the objects read so far from the same text, by number, and takes the
   * ones read now.
   */
  fun deserialize(data: JsonElement, idToObject: List<ObjectBuilder<*, *>>): T
}

/**
 * An object as read from the service, built into its object of the gen model on first use.
 */
interface ObjectBuilder<C, T> {
  fun build(context: C, checker: TypeScriptCompilerCheckerTransferredData): T
}

object TscObjectDeserializer : TscElementDeserializer<ObjectBuilder<*, *>> {
  override fun deserialize(data: JsonElement, idToObject: List<ObjectBuilder<*, *>>): ObjectBuilder<*, *> {
    val json = data as JsonObject
    // A reference returns the builder read earlier, so shared and cyclic objects stay one
    // instance. A number not read yet throws.
    json.get("@ref")?.let { return idToObject[it.asInt] }
    // A missing @kind fails here, and valueOf throws for any name that is not a TscObjectKind
    // entry.
    val kind = TscObjectKind.valueOf(json.get("@kind").asString)
    // Insertion order keeps the properties in the order of the text.
    val properties = LinkedHashMap<TscObjectProperty, Any?>()
    // numbered before its members, which may refer back to it
    val builder = TscObjectBuilder(kind, properties)
    (idToObject as MutableList<ObjectBuilder<*, *>>).add(builder)
    for ((name, value) in json.entrySet()) {
      // Names that are not keys of this kind are skipped, including @kind itself and the IDE's own
      // keys.
      properties[kind.keys[name] ?: continue] = DefaultTscElementDeserializer.deserialize(value, idToObject)
    }
    // The builder comes back unbuilt; objects are made only when build is first called with a
    // context.
    return builder
  }
}

/**
 * Arrays keep their order and may mix objects, references and plain values.
 */
val defaultTscArrayFactory: TscElementDeserializer<List<Any?>> = object : TscElementDeserializer<List<Any?>> {
  override fun deserialize(data: JsonElement, idToObject: List<ObjectBuilder<*, *>>): List<Any?> =
    (data as JsonArray).map { DefaultTscElementDeserializer.deserialize(it, idToObject) }
}

internal enum class TscObjectKind(properties: List<TscObjectProperty>, val contextKey: TscObjectProperty? = null) {
  /**
   * Only types and symbols record the context they came from.
   */
  Type(TypeObjectProperty.entries, TypeObjectProperty.ideTypeCheckerContext),
  Symbol(SymbolObjectProperty.entries, SymbolObjectProperty.ideTypeCheckerContext),
  Signature(SignatureObjectProperty.entries),
  IndexInfo(IndexInfoObjectProperty.entries),
  Node(NodeObjectProperty.entries),
  PseudoBigInt(PseudoBigIntObjectProperty.entries);

  /** The keys the service writes, by name; the IDE's own keys are not among them. */
  val keys: Map<String, TscObjectProperty> = properties.filter { !it.name.startsWith("ide") }.associateBy { it.name }
}

/**
 * An object read from the service. It is built once, and before its properties, so that objects referring to each
 * other get each other; types with a body are kept in the checker's data by id.
 */
class TscObjectBuilder internal constructor(private val kind: TscObjectKind, private val properties: Map<TscObjectProperty, Any?>)
  : ObjectBuilder<TypeScriptServerTypeCheckerContext, Any> {
  /**
   * A builder reached again returns the same built object.
   */
  private var built: Any? = null

  override fun build(context: TypeScriptServerTypeCheckerContext, checker: TypeScriptCompilerCheckerTransferredData): Any {
    built?.let { return it }
    // An id is read only for types; other kinds are never kept across answers.
    val typeId = if (kind == TscObjectKind.Type) properties[TypeObjectProperty.id] as? Int else null
    // A type written as its id alone has no flags, which is how a body is told apart.
    val hasBody = TypeObjectProperty.flags in properties
    // A type sent as its id alone is the one kept from before; if it was dropped meanwhile, it stays without body.
    if (typeId != null && !hasBody) checker.types?.get(typeId)?.let { built = it; return it }
    val data = TscDataMap<TscObjectProperty>()
    val result = create(data)
    // Cached before the properties are built, so a property leading back to this object gets it
    // instead of recursing.
    built = result
    // Stored before its properties are filled. putType keeps the first type with an id, so a later
    // body for that id is built but not stored.
    if (typeId != null && hasBody) checker.putType(typeId, result as Type)
    // One slot more than the properties for the context key, e.g. 3 properties give update(4).
    data.update(properties.size + 1) {
      kind.contextKey?.let { set(it, context) }
      // Nested builders are built here, depth first, with the same context and checker.
      for ((key, value) in properties) set(key, value.built(context, checker))
    }
    return result
  }

  private fun Any?.built(context: TypeScriptServerTypeCheckerContext, checker: TypeScriptCompilerCheckerTransferredData): Any? =
    when (this) {
      is TscObjectBuilder -> build(context, checker)
      is List<*> -> map { it.built(context, checker) }
      else -> this
    }

  private fun create(data: TscDataMap<*>): Any = when (kind) {
    TscObjectKind.Type -> createType(data as TscDataMap<TypeObjectProperty>)
    TscObjectKind.Symbol -> SymbolBase(data as TscDataMap<SymbolObjectProperty>)
    TscObjectKind.Signature -> SignatureBase(data as TscDataMap<SignatureObjectProperty>)
    TscObjectKind.IndexInfo -> IndexInfoBase(data as TscDataMap<IndexInfoObjectProperty>)
    // A Node that carries fileName becomes a source file; any other node is a plain node.
    TscObjectKind.Node ->
      if (NodeObjectProperty.fileName in properties) SourceFileBase(data as TscDataMap<NodeObjectProperty>)
      else NodeBase(data as TscDataMap<NodeObjectProperty>)
    TscObjectKind.PseudoBigInt -> PseudoBigIntBase(data as TscDataMap<PseudoBigIntObjectProperty>)
  }

  /** The class of a type follows its flags, as the compiler's interfaces do. */
  private fun createType(data: TscDataMap<TypeObjectProperty>): TypeBase {
    // A missing flags reads as 0, which matches no branch, so such a type ends as TypeBase unless
    // intrinsicName is present.
    val flags = properties[TypeObjectProperty.flags] as? Int ?: 0
    val objectFlags = properties[TypeObjectProperty.objectFlags] as? Int ?: 0
    return when {
      // Order matters: the first matching bit picks the class, so union and intersection win over
      // any other bit they also carry.
      flags intersects TypeFlags.union -> UnionTypeBase(data)
      flags intersects TypeFlags.intersection -> IntersectionTypeBase(data)
      flags intersects TypeFlags.`object` -> when {
        // reference is tested before anonymous, so a type with both bits becomes a
        // TypeReferenceBase.
        objectFlags intersects ObjectFlagsValues.reference -> TypeReferenceBase(data)
        objectFlags intersects ObjectFlagsValues.anonymous -> AnonymousTypeBase(data)
        else -> ObjectTypeBase(data)
      }
      flags intersects TypeFlags.typeParameter -> TypeParameterBase(data)
      flags intersects TypeFlags.index -> IndexTypeBase(data)
      flags intersects TypeFlags.indexedAccess -> IndexedAccessTypeBase(data)
      flags intersects TypeFlags.conditional -> ConditionalTypeBase(data)
      flags intersects TypeFlags.substitution -> SubstitutionTypeBase(data)
      flags intersects TypeFlags.templateLiteral -> TemplateLiteralTypeBase(data)
      flags intersects TypeFlags.stringMapping -> InstantiableTypeBase(data)
      // booleanLiteral comes before the other literals, so true and false also get an
      // intrinsicName.
      flags intersects TypeFlags.booleanLiteral -> FreshableIntrinsicTypeBase(data)
      flags intersects TypeFlags.stringLiteral -> StringLiteralTypeBase(data)
      flags intersects TypeFlags.numberLiteral -> NumberLiteralTypeBase(data)
      flags intersects TypeFlags.bigIntLiteral -> LiteralTypeBase(data)
      // A type with no class bit but an intrinsicName becomes an intrinsic type.
      TypeObjectProperty.intrinsicName in properties -> IntrinsicTypeBase(data)
      // enums, unique symbols and types without body
      else -> TypeBase(data)
    }
  }
}
