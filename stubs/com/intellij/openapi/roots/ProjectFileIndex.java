// Stand-in for the IDE platform's ProjectFileIndex: the project's own files are its content; installed packages are libraries.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class ProjectFileIndex {
  private final Project myProject;

  ProjectFileIndex(@NotNull Project project) {
    myProject = project;
  }

  public boolean isInContent(@NotNull VirtualFile file) {
    return file.getPath().startsWith(myProject.getBasePath() + "/") && !isInLibrarySource(file);
  }

  public boolean isInLibrarySource(@NotNull VirtualFile file) {
    return file.getPath().contains("/node_modules/");
  }
}
