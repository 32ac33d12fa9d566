/*
 * Base for tiny fixed-capacity maps keyed by property enums: subclasses supply size, get,
 * containsKey, put, copyTo and mutable entries, which also back the read-only entries view and
 * toString.
 */
package com.intellij.lang.typescript.tsc.gen

// Read-only map view over a small fixed set of entries; values are written through put.
internal abstract class AbstractCompactValueMap<P> : Map<P, Any?> {

  abstract override val size: Int

  /**
   * isEmpty, containsValue, keys and values all throw, so callers must work through size, get,
   * containsKey or entries.
   */
  override fun isEmpty(): Boolean = throw IllegalStateException()

  override fun containsValue(value: Any?): Boolean = throw IllegalStateException()

  abstract fun getWritableEntries(): Set<MutableMap.MutableEntry<P, Any?>>

  override val entries: Set<Map.Entry<P, Any?>>
    get() = getWritableEntries()

  override val keys: Set<P>
    get() = throw IllegalStateException()

  override val values: Collection<Any?>
    get() = throw IllegalStateException()

  abstract fun put(key: P, value: Any?)

  abstract fun copyTo(to: Map<P, Any?>)

  override fun toString(): String {
    val i = entries.iterator()
    if (!i.hasNext())
      return "{}"

    return buildString {
      append('{')
      while (true) {
        val e = i.next()
        val key = e.key
        val value = e.value
        // Identity checks print "(this Map)" instead of recursing when the map holds itself as a
        // key or value.
        append(if (key === this@AbstractCompactValueMap) "(this Map)" else key)
        append('=')
        append(if (value === this@AbstractCompactValueMap) "(this Map)" else value)
        if (!i.hasNext())
          return append('}').toString()
        append(',').append(' ')
      }
    }
  }

}
