package com.intellij.lang.javascript.psi;

/**
 * A statement.
 */
public interface JSStatement extends JSElement {
}
