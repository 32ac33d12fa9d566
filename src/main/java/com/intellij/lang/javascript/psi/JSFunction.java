package com.intellij.lang.javascript.psi;

/**
 * A function declaration or method.
 */
public interface JSFunction extends JSFunctionItem {
}
