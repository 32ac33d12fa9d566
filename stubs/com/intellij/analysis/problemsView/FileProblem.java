// Stand-in for the IDE platform's FileProblem: one problem of a file, as the Problems view lists it.
package com.intellij.analysis.problemsView;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileProblem {
  @NotNull ProblemsProvider getProvider();

  @NotNull VirtualFile getFile();

  @NotNull String getText();

  default @Nullable String getDescription() {
    return null;
  }

  default int getLine() {
    return -1;
  }

  default int getColumn() {
    return -1;
  }
}
