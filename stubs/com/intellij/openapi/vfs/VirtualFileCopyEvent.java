// Stand-in for the IDE platform's VirtualFileCopyEvent.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  public VirtualFileCopyEvent(VirtualFile file) {
    super(file);
  }
}
