package com.intellij.lang.javascript.psi;

/**
 * A declaration that destructures its initializer.
 */
public interface JSDestructuringElement extends JSElement {
}
