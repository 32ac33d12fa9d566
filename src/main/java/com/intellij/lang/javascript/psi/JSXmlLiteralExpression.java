package com.intellij.lang.javascript.psi;

/**
 * A JSX element used as an expression.
 */
public interface JSXmlLiteralExpression extends JSExpression {
}
