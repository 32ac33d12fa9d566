package com.intellij.lang.javascript.psi;

/**
 * An array literal.
 */
public interface JSArrayLiteralExpression extends JSExpression {
}
