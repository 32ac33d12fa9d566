// Stand-in for the IDE platform's ConcurrentIntObjectMap: a concurrent map with int keys.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentIntObjectMap<V> {
  private final ConcurrentHashMap<Integer, V> myMap = new ConcurrentHashMap<>();

  public @Nullable V get(int key) {
    return myMap.get(key);
  }

  public @Nullable V put(int key, @NotNull V value) {
    return myMap.put(key, value);
  }

  public @Nullable V putIfAbsent(int key, @NotNull V value) {
    return myMap.putIfAbsent(key, value);
  }
}
