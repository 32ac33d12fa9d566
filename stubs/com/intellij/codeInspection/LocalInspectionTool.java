// Stand-in for the IDE platform's LocalInspectionTool: an inspection that visits one file's PSI.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public abstract class LocalInspectionTool {
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
    return PsiElementVisitor.EMPTY_VISITOR;
  }
}
