package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A call.
 */
public interface JSCallExpression extends JSExpression {
  /** The function called: the expression before the arguments. */
  default @Nullable JSExpression getMethodExpression() {
    // Only the very first child is checked. The result is null when that child is not an
    // expression.
    return getFirstChild() instanceof JSExpression e ? e : null;
  }
}
