// Stand-in for the IDE platform's VirtualFile: a file or folder as the IDE sees it.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public abstract class VirtualFile {
  public abstract @NotNull String getName();

  /** The path with '/' separators. */
  public abstract @NotNull String getPath();

  public abstract boolean isDirectory();

  public abstract @Nullable VirtualFile getParent();

  public abstract VirtualFile @NotNull [] getChildren();

  public abstract byte @NotNull [] contentsToByteArray() throws IOException;

  /** A number that grows each time the IDE sees the file change. */
  public abstract long getModificationStamp();

  public @Nullable String getExtension() {
    int dot = getName().lastIndexOf('.');
    return dot < 0 ? null : getName().substring(dot + 1);
  }

  public @Nullable VirtualFile findChild(@NotNull String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }
}
