// Stand-in for the IDE platform's InspectionEngine.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

public final class InspectionEngine {
  public static void withSession(@NotNull PsiFile file, @NotNull TextRange restrictRange, @NotNull TextRange priorityRange,
                                 @Nullable Object minimumSeverity, boolean isOnTheFly,
                                 @NotNull Consumer<? super LocalInspectionToolSession> runnable) {
    // Unlike the platform, drops the ranges and minimum severity.
    runnable.accept(new LocalInspectionToolSession(file));
  }
}
