// Stand-in for the IDE platform's ProblemDescriptor: a problem an inspection found in an element.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProblemDescriptor {
  private final PsiElement myElement;
  private final String myDescription;
  private final LocalQuickFix[] myFixes;
  private final ProblemHighlightType myHighlightType;

  public ProblemDescriptor(@NotNull PsiElement element, @NotNull String description, LocalQuickFix @Nullable [] fixes,
                           @NotNull ProblemHighlightType highlightType) {
    myElement = element;
    myDescription = description;
    myFixes = fixes;
    myHighlightType = highlightType;
  }

  public @Nullable PsiElement getPsiElement() {
    return myElement;
  }

  /** The range relative to the element; null for the whole element. */
  public @Nullable TextRange getTextRangeInElement() {
    // This stub always gives null; the platform's descriptors may give a sub-range.
    return null;
  }

  public @NotNull String getDescriptionTemplate() {
    return myDescription;
  }

  public LocalQuickFix @Nullable [] getFixes() {
    return myFixes;
  }

  public @NotNull ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }
}
