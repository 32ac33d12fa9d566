package com.intellij.lang.javascript.psi;

import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the types of JavaScript code.
 */
public final class JSTypeUtils {
  /** What caches of types depend on: any change of code. */
  public static @NotNull Object getTypeInvalidationDependency() {
    return PsiModificationTracker.MODIFICATION_COUNT;
  }
}
