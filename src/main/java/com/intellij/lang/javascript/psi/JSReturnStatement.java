package com.intellij.lang.javascript.psi;

/**
 * A return statement.
 */
public interface JSReturnStatement extends JSStatement {
}
