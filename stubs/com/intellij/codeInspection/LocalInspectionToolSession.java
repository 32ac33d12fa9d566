// Stand-in for the IDE platform's LocalInspectionToolSession: one run of inspections over a file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class LocalInspectionToolSession {
  private final PsiFile myFile;

  public LocalInspectionToolSession(@NotNull PsiFile file) {
    myFile = file;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }
}
