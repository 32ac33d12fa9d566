// Stand-in for the IDE platform's StubVirtualFile: a file object that stands for no file, such as a marker.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import org.jetbrains.annotations.NotNull;

public class StubVirtualFile extends VirtualFile {
  @Override
  public @NotNull String getName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public @NotNull String getPath() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public VirtualFile @NotNull [] getChildren() {
    return new VirtualFile[0];
  }

  @Override
  public byte @NotNull [] contentsToByteArray() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getModificationStamp() {
    return 0;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public long getTimeStamp() {
    return 0;
  }

  @Override
  public @NotNull VirtualFileSystem getFileSystem() {
    throw new UnsupportedOperationException();
  }
}
