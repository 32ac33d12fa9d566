// Stand-in for the IDE platform's IntentionAction: an action offered at a place in the editor.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntentionAction {
  @NotNull String getText();

  @NotNull String getFamilyName();

  void invoke(@NotNull Project project, @Nullable Editor editor, @NotNull PsiFile file);
}
