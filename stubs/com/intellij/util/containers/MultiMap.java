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
  private final Map<K, Collection<V>> myMap;

  public MultiMap(int initialCapacity) {
    myMap = new LinkedHashMap<>(initialCapacity);
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  public void putAllValues(@NotNull Map<? extends K, ? extends V> from) {
    from.forEach(this::putValue);
  }

  public @NotNull Collection<V> get(K key) {
    return myMap.getOrDefault(key, Collections.emptyList());
  }

  public @NotNull Set<K> keySet() {
    return myMap.keySet();
  }
}
