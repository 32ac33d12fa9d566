package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSStatement;

/**
 * An export declaration.
 */
public interface ES6ExportDeclaration extends JSStatement {
}
