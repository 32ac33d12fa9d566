// Stand-in for the IDE platform's Pointer: a way back to a value that may be gone.
package com.intellij.model;

import org.jetbrains.annotations.Nullable;

public interface Pointer<T> {
  @Nullable T dereference();

  static <T> Pointer<T> hardPointer(T value) {
    return () -> value;
  }
}
