// Stand-in for the IDE platform's VirtualFilePointer: a pointer to a file that lives while its parent disposable.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface VirtualFilePointer {
  /** The file while it exists and the pointer is not disposed. */
  @Nullable VirtualFile getFile();
}
