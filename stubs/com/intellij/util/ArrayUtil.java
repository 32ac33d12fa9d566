// Stand-in for the IDE platform's ArrayUtil: array helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class ArrayUtil {
  /** The index of the first element equal to {@code element}, or -1. */
  public static <T> int indexOf(T @NotNull [] array, T element) {
    for (int i = 0; i < array.length; i++) {
      if (Objects.equals(array[i], element)) return i;
    }
    return -1;
  }

  public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
