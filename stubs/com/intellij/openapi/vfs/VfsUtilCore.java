// Stand-in for the IDE platform's VfsUtilCore.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public class VfsUtilCore {
  /** The path from [src] (its folder, if it is a file) to [dst], with ".." where it goes up. */
  public static @Nullable String findRelativePath(@NotNull VirtualFile src, @NotNull VirtualFile dst, char separatorChar) {
    VirtualFile from = src.isDirectory() ? src : src.getParent();
    if (from == null) return null;
    return Path.of(from.getPath()).relativize(Path.of(dst.getPath())).toString().replace('\\', '/').replace('/', separatorChar);
  }

  public static @NotNull java.io.File virtualToIoFile(@NotNull VirtualFile file) {
    return new java.io.File(file.getPath());
  }
}
