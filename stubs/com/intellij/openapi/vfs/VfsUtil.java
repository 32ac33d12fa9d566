// Stand-in for the IDE platform's VfsUtil.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VfsUtil extends VfsUtilCore {
  /** The file the names lead to from [base], "." staying and ".." going up. */
  public static @Nullable VirtualFile findRelativeFile(@Nullable VirtualFile base, String... path) {
    for (String name : path) {
      if (base == null) return null;
      if (name.equals("..")) base = base.getParent();
      else if (!name.equals(".")) base = base.findChild(name);
    }
    return base;
  }

  /**
   * Ignores reloadChildren, unlike the platform.
   */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile @NotNull ... files) {
    for (VirtualFile file : files) file.refresh(async, recursive);
  }
}
