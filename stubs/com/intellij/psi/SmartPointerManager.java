// Stand-in for the IDE platform's SmartPointerManager: pointers to PSI elements. When the element's file has been
// made again from changed text, the pointer finds the element of the same kind that starts where it started.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public final class SmartPointerManager {
  public static <E extends PsiElement> @NotNull SmartPsiElementPointer<E> createPointer(@NotNull E element) {
    int start = element.getTextRange().getStartOffset();
    return () -> {
      PsiFile file = element.getContainingFile();
      PsiFile current = file == null || file.getVirtualFile() == null ? null : PsiManager.getInstance(file.getProject()).findFile(file.getVirtualFile());
      if (current == null || current == file) return element;
      E found = null;
      for (PsiElement e = current.findElementAt(start); e != null && e.getTextRange().getStartOffset() == start; e = e.getParent()) {
        if (e.getClass() == element.getClass()) found = (E)e;
      }
      return found;
    };
  }
}
