// Stand-in for the IDE platform's VirtualFileMoveEvent.
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
  public VirtualFileMoveEvent(VirtualFile file) {
    super(file);
  }
}
