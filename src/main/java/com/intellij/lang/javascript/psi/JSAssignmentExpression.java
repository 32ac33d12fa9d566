package com.intellij.lang.javascript.psi;

/**
 * An assignment.
 */
public interface JSAssignmentExpression extends JSExpression {
}
