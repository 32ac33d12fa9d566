package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunctionExpression;

/**
 * A TypeScript function expression or arrow function.
 */
public interface TypeScriptFunctionExpression extends TypeScriptFunction, JSFunctionExpression {
}
