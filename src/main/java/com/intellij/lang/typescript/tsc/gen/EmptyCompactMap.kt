/*
 * Shared map with no entries: lookups find nothing, copyTo adds nothing, and put always throws
 * IllegalStateException.
 */
package com.intellij.lang.typescript.tsc.gen

internal object EmptyCompactMap : AbstractCompactValueMap<TscObjectProperty>() {


  override val size: Int
    get() = 0

  override fun get(key: TscObjectProperty): Any? {
    return null
  }

  override fun containsKey(key: TscObjectProperty): Boolean {
    return false
  }

  override fun getWritableEntries(): Set<MutableMap.MutableEntry<TscObjectProperty, Any?>> {
    return emptySet()
  }

  override fun put(key: TscObjectProperty, value: Any?): Nothing {
    throw IllegalStateException("Map is full")
  }

  override fun copyTo(to: Map<TscObjectProperty, Any?>) {

  }
}
