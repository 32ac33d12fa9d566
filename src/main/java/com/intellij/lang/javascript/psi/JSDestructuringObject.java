package com.intellij.lang.javascript.psi;

/**
 * An object pattern.
 */
public interface JSDestructuringObject extends JSElement {
}
