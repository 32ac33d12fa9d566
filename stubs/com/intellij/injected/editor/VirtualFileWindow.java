// Stand-in for the IDE platform's VirtualFileWindow: the file of a fragment injected into another file.
package com.intellij.injected.editor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface VirtualFileWindow {
  @NotNull VirtualFile getDelegate();
}
