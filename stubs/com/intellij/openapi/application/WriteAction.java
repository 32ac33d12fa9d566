// Stand-in for the IDE platform's WriteAction. The stand-in has no read-write lock, so it just runs.
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;

public final class WriteAction {
  public static <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
    // No check for the event thread, unlike IntelliJ, which requires one for a write action.
    action.run();
  }
}
