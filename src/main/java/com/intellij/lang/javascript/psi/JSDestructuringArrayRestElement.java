package com.intellij.lang.javascript.psi;

/**
 * The rest element of an array pattern.
 */
public interface JSDestructuringArrayRestElement extends JSElement {
}
