// Stand-in for the IDE platform's Task: work run with a progress indicator.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class Task {
  public abstract void run(@NotNull ProgressIndicator indicator);

  public abstract static class Backgroundable extends Task {
    /**
     * Ignores all arguments, unlike the platform.
     */
    public Backgroundable(Project project, @NotNull String title, boolean canBeCancelled, PerformInBackgroundOption option) {
    }
  }
}
