// Stand-in for the IDE platform's QuickFixWrapper: a fix of a problem offered as an intention action.
package com.intellij.codeInspection.ex;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuickFixWrapper implements IntentionAction {
  private final ProblemDescriptor myDescriptor;
  private final LocalQuickFix myFix;

  private QuickFixWrapper(ProblemDescriptor descriptor, LocalQuickFix fix) {
    myDescriptor = descriptor;
    myFix = fix;
  }

  public static @NotNull IntentionAction wrap(@NotNull ProblemDescriptor descriptor, int fixNumber) {
    return new QuickFixWrapper(descriptor, descriptor.getFixes()[fixNumber]);
  }

  public @NotNull LocalQuickFix getFix() {
    return myFix;
  }

  public @NotNull ProblemDescriptor getDescriptor() {
    return myDescriptor;
  }

  @Override
  public @NotNull String getText() {
    return myFix.getName();
  }

  @Override
  public @NotNull String getFamilyName() {
    return myFix.getFamilyName();
  }

  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @NotNull PsiFile file) {
    // Only applies the fix; the platform's wrapper also restarts highlighting of the project
    // afterwards.
    myFix.applyFix(project, myDescriptor);
  }
}
