// Stand-in for the IDE platform's FileViewProvider: a file's text, as the PSI of the file reads it.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private final CharSequence myContents;

  public FileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file, @NotNull CharSequence contents) {
    myManager = manager;
    myFile = file;
    myContents = contents;
  }

  public @NotNull PsiManager getManager() {
    return myManager;
  }

  public @NotNull VirtualFile getVirtualFile() {
    return myFile;
  }

  public @NotNull CharSequence getContents() {
    return myContents;
  }

  /** The PSI of the file made so far. */
  public @NotNull java.util.List<PsiFile> getAllFiles() {
    PsiFile file = myManager.getCachedFile(myFile);
    return file == null ? java.util.List.of() : java.util.List.of(file);
  }
}
