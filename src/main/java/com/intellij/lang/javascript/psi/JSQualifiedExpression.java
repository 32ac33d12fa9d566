package com.intellij.lang.javascript.psi;

/**
 * An expression with an optional qualifier before a dot.
 */
public interface JSQualifiedExpression extends JSExpression {
}
