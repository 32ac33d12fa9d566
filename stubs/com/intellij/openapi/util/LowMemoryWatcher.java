// Stand-in for the IDE platform's LowMemoryWatcher. The stand-in never reports low memory, so the
// registered actions never run.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public final class LowMemoryWatcher {
  public static void register(@NotNull Runnable runnable, @NotNull Disposable parentDisposable) {
  }
}
