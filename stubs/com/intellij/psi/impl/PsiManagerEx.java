// Stand-in for the IDE platform's PsiManagerEx: the PSI files made so far, without making new ones.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiManagerEx {
  private final Project myProject;

  private PsiManagerEx(Project project) {
    myProject = project;
  }

  /**
   * A new object on each call; the platform returns the project's own PsiManager instead.
   */
  public static @NotNull PsiManagerEx getInstanceEx(@NotNull Project project) {
    return new PsiManagerEx(project);
  }

  public @NotNull PsiManagerEx getFileManager() {
    return this;
  }

  public @Nullable FileViewProvider findCachedViewProvider(@NotNull VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(myProject).getCachedFile(file);
    return psiFile == null ? null : psiFile.getViewProvider();
  }
}
