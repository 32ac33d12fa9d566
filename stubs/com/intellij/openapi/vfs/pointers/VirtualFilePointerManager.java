// Stand-in for the IDE platform's VirtualFilePointerManager: makes pointers to files, each disposed with its
// parent. The stand-in tells listeners nothing.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VirtualFilePointerManager {
  private static final VirtualFilePointerManager INSTANCE = new VirtualFilePointerManager();

  public static @NotNull VirtualFilePointerManager getInstance() {
    return INSTANCE;
  }

  public @NotNull VirtualFilePointer create(@NotNull VirtualFile file, @NotNull Disposable parent, @Nullable VirtualFilePointerListener listener) {
    Disposable pointer = Disposer.newDisposable();
    Disposer.register(parent, pointer);
    return () -> Disposer.isDisposed(pointer) || !file.isValid() ? null : file;
  }
}
