// Stand-in for the IDE platform's VFileCreateEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileCreateEvent extends VFileEvent {
  private final VirtualFile myParent;
  private final String myChildName;

  /**
   * Unlike the platform's, takes no requestor or is-directory flag.
   */
  public VFileCreateEvent(@NotNull VirtualFile parent, @NotNull String childName) {
    myParent = parent;
    myChildName = childName;
  }

  public @NotNull VirtualFile getParent() {
    return myParent;
  }

  public @NotNull String getChildName() {
    return myChildName;
  }

  @Override
  public @Nullable VirtualFile getFile() {
    return myParent.findChild(myChildName);
  }

  @Override
  public @NotNull String getPath() {
    return myParent.getPath() + "/" + myChildName;
  }
}
