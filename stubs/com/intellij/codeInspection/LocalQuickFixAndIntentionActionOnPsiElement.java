// Stand-in for the IDE platform's LocalQuickFixAndIntentionActionOnPsiElement: a fix over a range of elements.
package com.intellij.codeInspection;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocalQuickFixAndIntentionActionOnPsiElement implements LocalQuickFix {
  private final PsiElement myStartElement;

  protected LocalQuickFixAndIntentionActionOnPsiElement(@Nullable PsiElement element) {
    myStartElement = element;
  }

  public abstract void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                              @NotNull PsiElement startElement, @NotNull PsiElement endElement);

  public abstract @NotNull String getText();

  @Override
  public @NotNull String getName() {
    return getText();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The start element also serves as the end, unlike the platform class, which keeps a separate
    // end element.
    invoke(project, myStartElement.getContainingFile(), null, myStartElement, myStartElement);
  }
}
