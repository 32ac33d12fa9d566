// Stand-in for the IDE platform's CachedValueProvider: computes a cached value with its dependencies.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface CachedValueProvider<T> {
  @Nullable Result<T> compute();

  final class Result<T> {
    final T myValue;
    final Object[] myDependencies;

    private Result(T value, Object[] dependencies) {
      myValue = value;
      myDependencies = dependencies;
    }

    public static <T> @NotNull Result<T> create(T value, Object @NotNull ... dependencies) {
      return new Result<>(value, dependencies);
    }
  }
}
