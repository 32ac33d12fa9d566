package com.intellij.lang.javascript.psi;

/**
 * A property of an object pattern.
 */
public interface JSDestructuringProperty extends JSElement {
}
