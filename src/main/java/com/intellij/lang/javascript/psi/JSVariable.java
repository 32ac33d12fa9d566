package com.intellij.lang.javascript.psi;

/**
 * A variable.
 */
public interface JSVariable extends JSNamedElement {
}
