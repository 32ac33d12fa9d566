// Stand-in for the IDE platform's CollectionFactory, handing on to Guava's maps.
package com.intellij.util.containers;

import com.google.common.cache.CacheBuilder;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ConcurrentMap;

public final class CollectionFactory {
  /** A concurrent map whose values the JVM may drop under memory pressure. */
  public static <K, V> @NotNull ConcurrentMap<K, V> createConcurrentSoftMap() {
    return CacheBuilder.newBuilder().softValues().<K, V>build().asMap();
  }

  /** A concurrent map that holds its keys weakly, comparing them by identity. */
  public static <K, V> @NotNull ConcurrentMap<K, V> createConcurrentWeakMap() {
    // Keys match by identity here; the platform's weak map compares them with equals.
    return CacheBuilder.newBuilder().weakKeys().<K, V>build().asMap();
  }
}
