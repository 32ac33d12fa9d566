package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;

/**
 * A TypeScript function or method.
 */
public interface TypeScriptFunction extends JSFunction {
}
