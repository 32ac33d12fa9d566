package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;

/**
 * A function declared without a body.
 */
public interface JSFunctionSignature extends JSFunction {
}
