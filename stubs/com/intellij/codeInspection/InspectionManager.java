// Stand-in for the IDE platform's InspectionManager.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class InspectionManager {
  private final Project myProject;

  private InspectionManager(Project project) {
    myProject = project;
  }

  public static @NotNull InspectionManager getInstance(@NotNull Project project) {
    // New on each call; the platform returns one per project.
    return new InspectionManager(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
