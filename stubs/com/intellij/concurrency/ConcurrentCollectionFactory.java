// Stand-in for the IDE platform's ConcurrentCollectionFactory.
package com.intellij.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentCollectionFactory {
  public static <T> @NotNull Set<T> createConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }
}
