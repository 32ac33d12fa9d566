package com.intellij.lang.javascript.psi;

/**
 * A named declaration that can hold others: a class, interface, enum or namespace.
 */
public interface JSElementBase extends JSNamedElement {
}
