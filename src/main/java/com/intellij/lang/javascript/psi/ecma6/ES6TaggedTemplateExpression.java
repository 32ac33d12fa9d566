package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;

/**
 * A tagged template.
 */
public interface ES6TaggedTemplateExpression extends JSExpression {
}
