package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

/**
 * Base of the JavaScript inspections: one visitor per file, which the TypeScript service highlighting may also run
 * around the service's errors.
 */
public abstract class JSInspection extends LocalInspectionTool {
  /**
   * Both build methods call this, so the visitor cannot tell which one asked. isOnTheFly is not
   * passed on.
   */
  protected abstract @NotNull PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
    return createVisitor(holder, session);
  }

  public @NotNull PsiElementVisitor buildVisitorForTSServiceHighlighting(@NotNull ProblemsHolder holder,
                                                                         boolean isOnTheFly,
                                                                         @NotNull LocalInspectionToolSession session) {
    // This builds the same visitor as buildVisitor.
    return createVisitor(holder, session);
  }

  /**
   * The element classes this inspection checks; the service highlighting runs it only on these, and not at all when
   * there are none.
   */
  public @NotNull Collection<Class<? extends PsiElement>> getElementsToOptimizeForTSServiceHighlighting() {
    // The list is empty by default.
    return Collections.emptyList();
  }
}
