// Stand-in for the IDE platform's CompletionUtil. Completion here works on the file itself, not on a copy, so an
// element is its own original.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class CompletionUtil {
  public static <E extends PsiElement> @NotNull E getOriginalOrSelf(@NotNull E element) {
    return element;
  }
}
