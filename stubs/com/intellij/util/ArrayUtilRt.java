// Stand-in for the IDE platform's ArrayUtilRt.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class ArrayUtilRt {
  public static String @NotNull [] toStringArray(@NotNull Collection<String> collection) {
    return collection.toArray(new String[0]);
  }
}
