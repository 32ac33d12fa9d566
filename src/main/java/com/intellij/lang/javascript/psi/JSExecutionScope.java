package com.intellij.lang.javascript.psi;

/**
 * An element with its own scope of execution: a file or a function.
 */
public interface JSExecutionScope extends JSElement {
}
