package com.intellij.lang.javascript.psi;

/**
 * The target of an assignment.
 */
public interface JSDefinitionExpression extends JSExpression {
}
