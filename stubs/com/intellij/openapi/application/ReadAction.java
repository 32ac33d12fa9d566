// Stand-in for the IDE platform's ReadAction. The stand-in has no read-write lock (edits are made by
// the host one at a time), so a read action just runs.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;

public final class ReadAction {
  public static <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <T, E extends Throwable> T compute(@NotNull ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  public static <T> @NotNull NonBlockingReadAction<T> nonBlocking(@NotNull java.util.concurrent.Callable<? extends T> task) {
    return new NonBlockingReadAction<>(task);
  }

  public static <T, E extends Throwable> T computeCancellable(@NotNull ThrowableComputable<T, E> action) throws E {
    return compute(action);
  }
}
