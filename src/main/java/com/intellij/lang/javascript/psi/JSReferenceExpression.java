package com.intellij.lang.javascript.psi;

/**
 * A name, possibly qualified, that refers to a declaration.
 */
public interface JSReferenceExpression extends JSQualifiedExpression {
}
