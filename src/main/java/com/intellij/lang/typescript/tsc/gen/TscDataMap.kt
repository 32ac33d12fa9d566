package com.intellij.lang.typescript.tsc.gen

/**
 * A key of the properties of a transferred compiler object; each kind of object has its enum of keys, whose names
 * are the property names the service writes.
 */
interface TscObjectProperty {
  val name: String
}

/**
 * An object of the compiler's type checker as the service transferred it: its properties by key.
 */
interface TscObject<P : TscObjectProperty> {
  val data: TscDataMap<P>
}

/**
 * The properties of one object. The entries sit in a compact map sized for them; update sets entries on a new map
 * with room for them, so readers always see a whole map.
 */
class TscDataMap<P : TscObjectProperty> : Map<P, Any?> {
  @Suppress("UNCHECKED_CAST")
  @Volatile private var myMap: Map<P, Any?> = EmptyCompactMap as Map<P, Any?>

  override val size: Int get() = myMap.size
  override fun isEmpty(): Boolean = myMap.size == 0
  override fun containsKey(key: P): Boolean = myMap.containsKey(key)
  override fun containsValue(value: Any?): Boolean = myMap.containsValue(value)
  override fun get(key: P): Any? = myMap[key]
  override val keys: Set<P> get() = myMap.keys
  override val values: Collection<Any?> get() = myMap.values
  override val entries: Set<Map.Entry<P, Any?>> get() = myMap.entries

  /**
   * Sets up to count entries, in the block, on a copy with room for them, e.g. update(1) { set(key, value) }.
   */
  @Synchronized
  fun update(count: Int, block: Updater.() -> Unit) {
    // Two entries or fewer go into the compact map; more get a HashMap sized for all of them, e.g.
    // 3 existing plus update(2) gives HashMap(5).
    val map: Map<P, Any?> = if (size + count <= 2) DoubleEntryCompactMap() else HashMap(size + count)
    (myMap as? AbstractCompactValueMap<P>)?.copyTo(map) ?: map.putAll(myMap)
    // The block fills the new map before it is published, so no reader sees it half filled.
    Updater(map).block()
    // Publishing through the volatile field gives readers either the old map or the whole new one.
    myMap = map
  }

  inner class Updater(private val map: Map<P, Any?>) {
    fun set(key: P, value: Any?) = map.putToMap(key, value)
  }
}

private fun <P> Map<P, Any?>.putAll(from: Map<P, Any?>) = from.forEach { (key, value) -> putToMap(key, value) }

/**
 * Compact maps take put directly. Any other map reaching here is the HashMap made by update, which
 * is mutable.
 */
internal fun <P> Map<P, Any?>.putToMap(key: P, value: Any?) {
  @Suppress("UNCHECKED_CAST")
  if (this is AbstractCompactValueMap<P>) put(key, value) else (this as MutableMap<P, Any?>)[key] = value
}
