package com.intellij.lang.javascript.psi;

/**
 * A new expression.
 */
public interface JSNewExpression extends JSCallExpression {
}
