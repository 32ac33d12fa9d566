// Stand-in for the IDE platform's CompletionParameters: where completion was asked for.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class CompletionParameters {
  private final PsiElement myPosition;
  private final int myOffset;

  public CompletionParameters(@NotNull PsiElement position, int offset) {
    myPosition = position;
    myOffset = offset;
  }

  public @NotNull PsiElement getPosition() {
    return myPosition;
  }

  /**
   * The position's own file is returned; in the IDE the position lies in a copy of the file, and
   * this gives the original.
   */
  public @NotNull PsiFile getOriginalFile() {
    return myPosition.getContainingFile();
  }

  public int getOffset() {
    return myOffset;
  }
}
