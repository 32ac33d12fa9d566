// Stand-in for the IDE platform's ConcurrentCollectionFactory.
package com.intellij.concurrency;

import com.intellij.util.containers.ConcurrentIntObjectMap;
import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentCollectionFactory {
  public static <T> @NotNull Set<T> createConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }

  public static <V> @NotNull ConcurrentIntObjectMap<V> createConcurrentIntObjectMap() {
    return new ConcurrentIntObjectMap<>();
  }

  /** The stand-in keeps its values strongly: it runs one command and ends. */
  public static <V> @NotNull ConcurrentIntObjectMap<V> createConcurrentIntObjectSoftValueMap() {
    return new ConcurrentIntObjectMap<>();
  }
}
