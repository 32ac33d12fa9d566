// Stand-in for the IDE platform's VirtualFileListener: told of files made, copied, deleted and moved; the stand-in's
// files change only on disk, so it tells of those a refresh finds made or deleted.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public interface VirtualFileListener {
  default void fileCreated(@NotNull VirtualFileEvent event) {
  }

  default void fileCopied(@NotNull VirtualFileCopyEvent event) {
  }

  default void fileDeleted(@NotNull VirtualFileEvent event) {
  }

  default void fileMoved(@NotNull VirtualFileMoveEvent event) {
  }
}
