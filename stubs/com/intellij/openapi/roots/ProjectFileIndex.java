// Stand-in for the IDE platform's ProjectFileIndex: the project's own files are its content; installed packages are libraries.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import org.jetbrains.annotations.NotNull;

public final class ProjectFileIndex {
  private final Project myProject;

  ProjectFileIndex(@NotNull Project project) {
    myProject = project;
  }

  public boolean isInContent(@NotNull VirtualFile file) {
    return GlobalSearchScope.projectScope(myProject).contains(file);
  }

  public boolean isInLibrarySource(@NotNull VirtualFile file) {
    return ProjectScope.getLibrariesScope(myProject).contains(file);
  }
}
