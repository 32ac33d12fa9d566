// Stand-in for the IDE platform's PsiTreeUtil: walks over the PSI tree.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.util.PairProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiTreeUtil {
  public static <T extends PsiElement> @Nullable T getChildOfType(@Nullable PsiElement element, @NotNull Class<T> type) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (type.isInstance(child)) return type.cast(child);
    }
    return null;
  }

  /** The nearest strict parent of the element that is of the type. */
  public static <T extends PsiElement> @Nullable T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> type) {
    for (PsiElement parent = element == null ? null : element.getParent(); parent != null; parent = parent.getParent()) {
      if (type.isInstance(parent)) return type.cast(parent);
    }
    return null;
  }

  /**
   * Calls the processor with each element from {@code entrance} up its parents, and the element it came from, until
   * {@code maxScope} was processed or the processor returns false; returns false in that last case.
   */
  public static boolean treeWalkUp(@NotNull PsiElement entrance, @Nullable PsiElement maxScope,
                                   @NotNull PairProcessor<? super PsiElement, ? super PsiElement> processor) {
    PsiElement prevParent = entrance;
    PsiElement scope = entrance;
    while (scope != null) {
      if (!processor.process(scope, prevParent)) return false;
      if (scope == maxScope) break;
      prevParent = scope;
      scope = scope.getParent();
    }
    return true;
  }
}
