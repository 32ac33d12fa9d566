package com.intellij.lang.javascript.psi;

/**
 * A function, method or function signature.
 */
public interface JSFunctionItem extends JSNamedElement, JSExecutionScope {
}
