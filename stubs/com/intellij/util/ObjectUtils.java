// Stand-in for the IDE platform's ObjectUtils.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

public final class ObjectUtils {
  public static <T> T coalesce(@Nullable T first, @Nullable T second) {
    return first != null ? first : second;
  }

  public static <T, R> @Nullable R doIfNotNull(@Nullable T value, Function<? super T, ? extends R> f) {
    return value == null ? null : f.apply(value);
  }
}
