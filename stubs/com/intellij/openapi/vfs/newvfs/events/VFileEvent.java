// Stand-in for the IDE platform's VFileEvent and its kinds: a file created, deleted or changed on disk.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VFileEvent {
  public abstract @Nullable VirtualFile getFile();

  /** The path of the file; events of a file not made yet give it otherwise. */
  public @NotNull String getPath() {
    return getFile().getPath();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + getPath();
  }
}
