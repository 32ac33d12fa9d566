// Stand-in for the IDE platform's ProjectRootModificationTracker: changes of the project's roots, which the stand-in's
// project, one folder, never has.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public final class ProjectRootModificationTracker {
  public static @NotNull ModificationTracker getInstance(@NotNull Project project) {
    // The count is always 0 here, unlike the platform's, which grows as roots change.
    return () -> 0;
  }
}
