package com.intellij.lang.javascript.psi;

/**
 * A unary operator before its operand.
 */
public interface JSPrefixExpression extends JSExpression {
}
