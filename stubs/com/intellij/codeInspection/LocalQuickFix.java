// Stand-in for the IDE platform's LocalQuickFix: a fix of a problem an inspection found.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface LocalQuickFix {
  @NotNull String getFamilyName();

  default @NotNull String getName() {
    return getFamilyName();
  }

  void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor);
}
