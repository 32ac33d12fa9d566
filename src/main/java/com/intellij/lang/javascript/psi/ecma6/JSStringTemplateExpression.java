package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSLiteralExpression;

/**
 * A template literal.
 */
public interface JSStringTemplateExpression extends JSLiteralExpression {
}
