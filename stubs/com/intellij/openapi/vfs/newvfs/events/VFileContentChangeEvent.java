// Stand-in for the IDE platform's VFileContentChangeEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFileContentChangeEvent extends VFileEvent {
  private final VirtualFile myFile;

  /**
   * Keeps only the file; the platform's event also carries stamps.
   */
  public VFileContentChangeEvent(@NotNull VirtualFile file) {
    myFile = file;
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return myFile;
  }
}
