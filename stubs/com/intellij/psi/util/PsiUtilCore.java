// Stand-in for the IDE platform's PsiUtilCore: the file of an element.
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class PsiUtilCore {
  public static @Nullable VirtualFile getVirtualFile(@Nullable PsiElement element) {
    PsiFile file = element == null ? null : element.getContainingFile();
    return file == null ? null : file.getOriginalFile().getVirtualFile();
  }
}
