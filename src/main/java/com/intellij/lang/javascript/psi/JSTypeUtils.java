package com.intellij.lang.javascript.psi;

import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.types.JSAnyType;

/**
 * Helpers for the types of JavaScript code.
 */
public final class JSTypeUtils {
  /** What caches of types depend on: any change of code. */
  public static @NotNull Object getTypeInvalidationDependency() {
    // Any PSI change drops cached types, even one that leaves them as they were.
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  public static boolean isAnyType(@Nullable JSType type) {
    // Only the any type itself matches; null gives false.
    return type instanceof JSAnyType;
  }
}
