package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSStatement;

/**
 * An import declaration.
 */
public interface ES6ImportDeclaration extends JSStatement {
}
