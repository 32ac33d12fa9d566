/*
 * Exposes an anonymous object type's instantiations, mapper and target by looking up their
 * TypeObjectProperty keys in the inherited data map; a missing key yields null.
 */
package com.intellij.lang.typescript.tsc.gen

internal open class AnonymousTypeBase(data: TscDataMap<TypeObjectProperty>)
  : ObjectTypeBase(data), AnonymousType {
  override val instantiations: Map<String, Type>?
    get() = data[TypeObjectProperty.instantiations] as Map<String, Type>?
  override val mapper: Any?
    get() = data[TypeObjectProperty.mapper]
  override val target: AnonymousType?
    get() = data[TypeObjectProperty.target] as AnonymousType?
}
