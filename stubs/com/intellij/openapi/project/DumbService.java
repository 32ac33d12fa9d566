// Stand-in for the IDE platform's DumbService. The stand-in builds no indexes, so it is never dumb.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public final class DumbService {
  private static final DumbService INSTANCE = new DumbService();

  public static @NotNull DumbService getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public static boolean isDumb(@NotNull Project project) {
    return false;
  }

  /** Runs on the event thread, at once when called there. */
  public void runWhenSmart(@NotNull Runnable runnable) {
    com.intellij.util.ui.UIUtil.invokeLaterIfNeeded(runnable);
  }

  public void runReadActionInSmartMode(@NotNull Runnable runnable) {
    runnable.run();
  }

  public boolean isDumb() {
    return false;
  }
}
