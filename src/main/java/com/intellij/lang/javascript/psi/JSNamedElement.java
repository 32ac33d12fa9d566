package com.intellij.lang.javascript.psi;

/**
 * A declaration with a name.
 */
public interface JSNamedElement extends JSElement {
}
