// Stand-in for the IDE platform's NullableLazyValue: a value computed once, on first use.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public final class NullableLazyValue<T> {
  private final Supplier<T> mySupplier;
  private volatile boolean myComputed;
  private T myValue;

  private NullableLazyValue(Supplier<T> supplier) {
    mySupplier = supplier;
  }

  public static <T> @NotNull NullableLazyValue<T> atomicLazyNullable(@NotNull Supplier<T> supplier) {
    return new NullableLazyValue<>(supplier);
  }

  public synchronized T getValue() {
    if (!myComputed) {
      myValue = mySupplier.get();
      myComputed = true;
    }
    return myValue;
  }
}
