/*
 * Exposes union-type fields kept in a TscDataMap as typed, nullable properties; each getter reads
 * its TypeObjectProperty key again on every access and casts the stored value, so an absent key
 * yields null.
 */
package com.intellij.lang.typescript.tsc.gen

open class UnionTypeBase(data: TscDataMap<TypeObjectProperty>) : UnionOrIntersectionTypeBase(data), UnionType {
  override val constituentMap: Map<Int, Type>? get() = this.data[TypeObjectProperty.constituentMap] as Map<Int, Type>?
  override val keyPropertyName: String? get() = this.data[TypeObjectProperty.keyPropertyName] as String?
  override val origin: Type? get() = this.data[TypeObjectProperty.origin] as Type?
  override val regularType: UnionType? get() = this.data[TypeObjectProperty.regularType] as UnionType?
  override val resolvedReducedType: Type? get() = this.data[TypeObjectProperty.resolvedReducedType] as Type?
}
