// Stand-in for the IDE platform's VirtualFileListener: told of files made, copied, deleted and moved through the file
// system; the stand-in's files change only on disk, outside it, so it tells of none.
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
