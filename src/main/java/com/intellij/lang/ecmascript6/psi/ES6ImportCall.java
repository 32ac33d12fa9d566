package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;

/**
 * A dynamic import.
 */
public interface ES6ImportCall extends JSExpression {
}
