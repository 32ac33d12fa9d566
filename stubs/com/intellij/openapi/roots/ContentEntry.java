// Stand-in for the IDE platform's ContentEntry: a content root of a module.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public class ContentEntry {
  private final VirtualFile myFile;

  public ContentEntry(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }
}
