// Stand-in for the IDE platform's LightVirtualFile: a file that lives only in memory.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import org.jetbrains.annotations.NotNull;

import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private static final VirtualFileSystem ourFileSystem = new VirtualFileSystem() { };
  private final String myName;
  private final CharSequence myContent;

  public LightVirtualFile(@NotNull String name, @NotNull CharSequence content) {
    myName = name;
    myContent = content;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getPath() {
    return "/" + myName;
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
    return myContent.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public long getModificationStamp() {
    // Always 0 here. The platform's light file takes a fresh stamp when it is made and on each
    // change.
    return 0;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public long getTimeStamp() {
    return 0;
  }

  @Override
  public @NotNull VirtualFileSystem getFileSystem() {
    return ourFileSystem;
  }
}
