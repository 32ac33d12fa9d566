// Stand-in for the IDE platform's VFileDeleteEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFileDeleteEvent extends VFileEvent {
  private final VirtualFile myFile;

  /**
   * Takes no requestor, unlike the platform's.
   */
  public VFileDeleteEvent(@NotNull VirtualFile file) {
    myFile = file;
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return myFile;
  }
}
