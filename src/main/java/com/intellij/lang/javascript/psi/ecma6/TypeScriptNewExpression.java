package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNewExpression;

/**
 * A new expression in TypeScript.
 */
public interface TypeScriptNewExpression extends JSNewExpression {
}
