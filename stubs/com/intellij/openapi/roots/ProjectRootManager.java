// Stand-in for the IDE platform's ProjectRootManager: the stand-in's project has one content root, its folder.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class ProjectRootManager {
  private final Project myProject;

  private ProjectRootManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
    return new ProjectRootManager(project);
  }

  /**
   * Only the project base folder, not the content roots of every module as in the platform.
   */
  public VirtualFile @NotNull [] getContentRoots() {
    String basePath = myProject.getBasePath();
    VirtualFile root = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    return root == null ? new VirtualFile[0] : new VirtualFile[]{root};
  }

  public @NotNull ProjectFileIndex getFileIndex() {
    return new ProjectFileIndex(myProject);
  }
}
