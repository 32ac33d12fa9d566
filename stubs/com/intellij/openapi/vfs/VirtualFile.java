// Stand-in for the IDE platform's VirtualFile: a file as the IDE sees it.
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  /** A number that grows each time the IDE sees the file change. */
  public abstract long getModificationStamp();
}
