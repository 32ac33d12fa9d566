/*
 * Exposes an instantiable type's resolved base constraint and index types by reading their
 * TypeObjectProperty keys from the inherited data map, yielding null when absent.
 */
package com.intellij.lang.typescript.tsc.gen

internal open class InstantiableTypeBase(data: TscDataMap<TypeObjectProperty>) : TypeBase(data), InstantiableType {
  override val resolvedBaseConstraint: Type?
    get() = data[TypeObjectProperty.resolvedBaseConstraint] as Type?
  override val resolvedIndexType: IndexType?
    get() = data[TypeObjectProperty.resolvedIndexType] as IndexType?
  override val resolvedStringIndexType: IndexType?
    get() = data[TypeObjectProperty.resolvedStringIndexType] as IndexType?
}
