// Stand-in for the IDE platform's ProblemsHolder: the problems an inspection registers in a file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  private final InspectionManager myManager;
  private final PsiFile myFile;
  private final boolean myOnTheFly;
  private final List<ProblemDescriptor> myProblems = new ArrayList<>();

  public ProblemsHolder(@NotNull InspectionManager manager, @NotNull PsiFile file, boolean onTheFly) {
    myManager = manager;
    myFile = file;
    myOnTheFly = onTheFly;
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String description, LocalQuickFix @NotNull ... fixes) {
    // Built directly, unlike the platform, which asks the manager and passes the on-the-fly flag.
    myProblems.add(new ProblemDescriptor(element, description, fixes, ProblemHighlightType.GENERIC_ERROR_OR_WARNING));
  }

  public @NotNull List<ProblemDescriptor> getResults() {
    return myProblems;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }
}
