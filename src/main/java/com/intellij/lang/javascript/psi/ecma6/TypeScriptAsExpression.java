package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;

/**
 * An expression with a type assertion by as.
 */
public interface TypeScriptAsExpression extends JSExpression {
}
