// Stand-in for the IDE platform's StartupManager. A host project is initialized when it is made.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class StartupManager {
  private static final StartupManager INSTANCE = new StartupManager();

  public static @NotNull StartupManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void runWhenProjectIsInitialized(@NotNull Runnable runnable) {
    runnable.run();
  }

  public void runAfterOpened(@NotNull Runnable runnable) {
    runnable.run();
  }
}
