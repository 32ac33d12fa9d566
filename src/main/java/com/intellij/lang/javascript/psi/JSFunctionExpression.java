package com.intellij.lang.javascript.psi;

/**
 * A function expression or arrow function.
 */
public interface JSFunctionExpression extends JSFunction, JSExpression {
}
