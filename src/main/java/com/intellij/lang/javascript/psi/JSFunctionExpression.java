package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A function expression or arrow function.
 */
public interface JSFunctionExpression extends JSFunction, JSExpression {
  /** The name written after function, seen only inside it. */
  default @Nullable PsiElement getOwnNameIdentifier() {
    return getNameIdentifier();
  }
}
