package com.intellij.lang.javascript.psi;

/**
 * A call.
 */
public interface JSCallExpression extends JSExpression {
}
