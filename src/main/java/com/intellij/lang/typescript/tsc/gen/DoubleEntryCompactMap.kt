/*
 * Stores up to two key-value pairs in fixed slots filled in insertion order, so an entry never
 * lands in the second slot while the first is empty. Lookups compare keys by equality and treat a
 * null key as absent; entry objects are created on each access and write through to the slot
 * fields.
 */
package com.intellij.lang.typescript.tsc.gen

internal class DoubleEntryCompactMap<P> : AbstractCompactValueMap<P>() {
  private var firstKey: P? = null
  private var firstValue: Any? = null

  private var secondKey: P? = null
  private var secondValue: Any? = null

  /**
   * Size follows from that fill order: a null first key means empty, a null second key means one
   * entry.
   */
  override val size: Int
    get() =
      if (firstKey == null) 0
      else if (secondKey == null) 1
      else 2


  override fun get(key: P): Any? =
    if (key == null) null
    else if (key == firstKey) firstValue
    else if (key == secondKey) secondValue
    else null

  override fun containsKey(key: P): Boolean =
    key != null && (key == firstKey || key == secondKey)

  override fun getWritableEntries(): Set<MutableMap.MutableEntry<P, Any?>> =
    if (firstKey == null) emptySet()
    else if (secondKey == null) setOf(firstEntry)
    else setOf(firstEntry, secondEntry)

  val firstEntry: MutableMap.MutableEntry<P, Any?>
    get() = object : MutableMap.MutableEntry<P, Any?> {
      override val key: P
        get() = firstKey!!
      override val value: Any?
        get() = firstValue
      override fun setValue(newValue: Any?): Any? {
        @Suppress("AssignedValueIsNeverRead")
        val oldValue = firstValue
        firstValue = newValue
        return oldValue
      }
    }

  val secondEntry: MutableMap.MutableEntry<P, Any?>
    get() = object : MutableMap.MutableEntry<P, Any?> {
      override val key: P
        get() = secondKey!!
      override val value: Any?
        get() = secondValue
      override fun setValue(newValue: Any?): Any? {
        val oldValue = secondValue
        secondValue = newValue
        return oldValue
      }
    }

  /**
   * A matching key overwrites its slot; otherwise the first free slot is taken. Example: put(a,1),
   * put(b,2), put(a,3) leaves a=3, b=2, and a third distinct key throws.
   */
  override fun put(key: P, value: Any?) {
    if (key == null)
      throw IllegalArgumentException("Key must not be null")
    if (firstKey == key) {
      firstValue = value
      return
    }
    if (firstKey == null) {
      firstKey = key
      firstValue = value
      return
    }
    if (secondKey == key) {
      secondValue = value
      return
    }
    if (secondKey != null) {
      throw IllegalStateException("Map is full")
    }
    secondKey = key
    secondValue = value
  }

  /**
   * Checking the second slot only inside the first relies on the fill order.
   */
  override fun copyTo(to: Map<P, Any?>) {
    if (firstKey != null) {
      to.putToMap(firstKey!!, firstValue)
      if (secondKey != null)
        to.putToMap(secondKey!!, secondValue)
    }
  }
}
