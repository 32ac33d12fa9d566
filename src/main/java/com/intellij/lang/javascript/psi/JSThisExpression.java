package com.intellij.lang.javascript.psi;

/**
 * The this expression.
 */
public interface JSThisExpression extends JSExpression {
}
