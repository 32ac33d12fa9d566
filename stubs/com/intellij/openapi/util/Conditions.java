// Stand-in for the IDE platform's Conditions.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public final class Conditions {
  public static <T> @NotNull Condition<T> alwaysFalse() {
    return t -> false;
  }
}
