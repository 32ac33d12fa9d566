// Stand-in for the IDE platform's VirtualFileSystem.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public abstract class VirtualFileSystem {
  public @Nullable Path getNioPath(@NotNull VirtualFile file) {
    return null;
  }

  /**
   * Returns null here; the platform's method is abstract.
   */
  public @Nullable VirtualFile findFileByPath(@NotNull String path) {
    return null;
  }
}
