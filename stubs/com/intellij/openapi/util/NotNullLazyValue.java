// Stand-in for the IDE platform's NotNullLazyValue: a value given, or computed once on first use.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public final class NotNullLazyValue<T> {
  private final NullableLazyValue<T> myValue;

  private NotNullLazyValue(Supplier<T> supplier) {
    myValue = NullableLazyValue.atomicLazyNullable(supplier);
  }

  public static <T> @NotNull NotNullLazyValue<T> createConstantValue(@NotNull T value) {
    return new NotNullLazyValue<>(() -> value);
  }

  public static <T> @NotNull NotNullLazyValue<T> atomicLazy(@NotNull Supplier<? extends @NotNull T> supplier) {
    return new NotNullLazyValue<>(supplier::get);
  }

  public @NotNull T getValue() {
    return myValue.getValue();
  }
}
