// Stand-in for the IDE platform's ProgressManager: the progress indicator of the current thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> ourIndicator = new ThreadLocal<>();

  public static @NotNull ProgressManager getInstance() {
    return INSTANCE;
  }

  public static @Nullable ProgressIndicator getGlobalProgressIndicator() {
    return ourIndicator.get();
  }

  public static void checkCanceled() {
    ProgressIndicator indicator = ourIndicator.get();
    if (indicator != null) indicator.checkCanceled();
  }

  /** Runs [process] with [indicator] as the current thread's progress. */
  public <T> T runProcess(@NotNull Computable<T> process, @Nullable ProgressIndicator indicator) {
    ProgressIndicator previous = ourIndicator.get();
    ourIndicator.set(indicator);
    try {
      return process.compute();
    }
    finally {
      ourIndicator.set(previous);
    }
  }

  /** Runs the task in place. */
  public void run(@NotNull Task task) {
    // Unlike the platform, a Backgroundable also runs on this thread.
    task.run(new EmptyProgressIndicator());
  }
}
