// Stand-in for the IDE platform's VFileEvent and its kinds: a file created, deleted or changed on disk.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VFileEvent {
  public abstract @Nullable VirtualFile getFile();

  public abstract @NotNull String getPath();

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + getPath();
  }
}
