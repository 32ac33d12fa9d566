// Stand-in for the IDE platform's ObjectUtils.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

public final class ObjectUtils {
  public static <T> T coalesce(@Nullable T first, @Nullable T second) {
    return first != null ? first : second;
  }

  public static <T, R> @Nullable R doIfNotNull(@Nullable T value, Function<? super T, ? extends R> f) {
    return value == null ? null : f.apply(value);
  }

  public static <T> @Nullable T tryCast(@Nullable Object value, @NotNull Class<T> type) {
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
