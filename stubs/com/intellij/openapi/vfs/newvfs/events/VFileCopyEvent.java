// Stand-in for the IDE platform's VFileCopyEvent: a file copied into a folder under a new name.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileCopyEvent extends VFileEvent {
  private final VirtualFile myFile;
  private final VirtualFile myNewParent;
  private final String myNewChildName;

  /**
   * Takes no requestor, unlike the platform's constructor, whose first argument is one.
   */
  public VFileCopyEvent(@NotNull VirtualFile file, @NotNull VirtualFile newParent, @NotNull String newChildName) {
    myFile = file;
    myNewParent = newParent;
    myNewChildName = newChildName;
  }

  public @NotNull VirtualFile getNewParent() {
    return myNewParent;
  }

  public @NotNull String getNewChildName() {
    return myNewChildName;
  }

  @Override
  public @Nullable VirtualFile getFile() {
    return myFile;
  }

  @Override
  public @NotNull String getPath() {
    return myNewParent.getPath() + "/" + myNewChildName;
  }
}
