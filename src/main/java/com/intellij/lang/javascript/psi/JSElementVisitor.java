package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A visitor of JavaScript PSI: each element calls the method of its kind, which falls back to visitElement.
 */
public abstract class JSElementVisitor extends PsiElementVisitor {
  public void visitJSArrayLiteralExpression(@NotNull JSArrayLiteralExpression node) {
    visitElement(node);
  }
}
