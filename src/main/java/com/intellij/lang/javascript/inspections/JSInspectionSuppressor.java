package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Where a comment that suppresses the problems at an element goes: before its statement, or at the top of its file.
 */
public final class JSInspectionSuppressor {
  public static @NotNull Class<? extends PsiElement> getHolderClass(@NotNull PsiElement element) {
    // Any statement among the ancestors, however far up, makes the statement the holder. The file
    // is used only when there is none.
    for (PsiElement e = element; e != null; e = e.getParent()) {
      if (e instanceof JSStatement) return JSStatement.class;
    }
    return PsiFile.class;
  }
}
