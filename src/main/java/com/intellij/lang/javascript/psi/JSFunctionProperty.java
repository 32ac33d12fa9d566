package com.intellij.lang.javascript.psi;

/**
 * A method of an object literal.
 */
public interface JSFunctionProperty extends JSFunction, JSProperty {
}
