// Stand-in for the IDE platform's ProjectUtil: the open project a file belongs to.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectUtil {
  public static @Nullable Project guessProjectForFile(@NotNull VirtualFile file) {
    for (Project project : ProjectImpl.OPEN) {
      if (file.getPath().startsWith(project.getBasePath() + "/")) return project;
    }
    return null;
  }

  /** The project's folder; Kotlin calls it as an extension of the project. */
  public static @Nullable VirtualFile guessProjectDir(@NotNull Project project) {
    return ProjectUtilKt.guessProjectDir(project);
  }
}
