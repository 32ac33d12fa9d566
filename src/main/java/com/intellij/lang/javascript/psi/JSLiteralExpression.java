package com.intellij.lang.javascript.psi;

/**
 * A literal: a number, string, regular expression, boolean or null.
 */
public interface JSLiteralExpression extends JSExpression {
}
