package com.intellij.lang.javascript.psi;

/**
 * The arguments of a call.
 */
public interface JSArgumentList extends JSElement {
}
