package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;

/**
 * A meta property, as new.target or import.meta.
 */
public interface Es6MetaProperty extends JSExpression {
}
