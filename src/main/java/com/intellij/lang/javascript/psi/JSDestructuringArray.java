package com.intellij.lang.javascript.psi;

/**
 * An array pattern.
 */
public interface JSDestructuringArray extends JSElement {
}
