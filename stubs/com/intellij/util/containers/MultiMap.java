// Stand-in for the IDE platform's MultiMap: a map from a key to several values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
  /**
   * Keys keep insertion order in this stub; the platform's plain MultiMap is backed by a hash map,
   * so only its linked variants keep order.
   */
  private final Map<K, Collection<V>> myMap = new LinkedHashMap<>();
  private final boolean mySets;

  /**
   * The capacity is ignored here.
   */
  public MultiMap(int initialCapacity) {
    mySets = false;
  }

  public MultiMap() {
    this(false);
  }

  private MultiMap(boolean sets) {
    mySets = sets;
  }

  public static <K, V> @NotNull MultiMap<K, V> create() {
    return new MultiMap<>();
  }

  /** A multi map that keeps each value of a key once. */
  public static <K, V> @NotNull MultiMap<K, V> createSet() {
    return new MultiMap<>(true);
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> mySets ? new java.util.LinkedHashSet<>() : new ArrayList<>()).add(value);
  }

  public void putValues(K key, @NotNull Collection<? extends V> values) {
    for (V value : values) putValue(key, value);
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  public @NotNull Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public void clear() {
    myMap.clear();
  }

  public void putAllValues(@NotNull Map<? extends K, ? extends V> from) {
    from.forEach(this::putValue);
  }

  public @NotNull Collection<V> get(K key) {
    return myMap.getOrDefault(key, mySets ? Collections.emptySet() : Collections.emptyList());
  }

  public @NotNull Set<K> keySet() {
    return myMap.keySet();
  }

  /** The values of each key, unmodifiable. */
  public @NotNull Map<K, Collection<V>> freezeValues() {
    Map<K, Collection<V>> result = new java.util.HashMap<>();
    for (Map.Entry<K, Collection<V>> entry : entrySet()) result.put(entry.getKey(), java.util.List.copyOf(entry.getValue()));
    return result;
  }
}
