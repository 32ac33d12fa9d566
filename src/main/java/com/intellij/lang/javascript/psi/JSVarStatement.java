package com.intellij.lang.javascript.psi;

/**
 * A var, let or const statement.
 */
public interface JSVarStatement extends JSStatement {
}
