// Stand-in for the IDE platform's UsageInfo: a usage at a reference, equal to another at the same text.
package com.intellij.usageView;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public class UsageInfo {
  private final PsiElement myElement;
  private final TextRange myRange;

  public UsageInfo(@NotNull PsiReference reference) {
    myElement = reference.getElement();
    myRange = reference.getRangeInElement();
  }

  public PsiElement getElement() {
    return myElement;
  }

  /** The range of the usage in its file. */
  public TextRange getNavigationRange() {
    return myRange.shiftRight(myElement.getTextRange().getStartOffset());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UsageInfo info && info.myElement.equals(myElement) && info.myRange.equals(myRange);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElement, myRange);
  }
}
