package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSStatement;

/**
 * An export default of an expression.
 */
public interface ES6ExportDefaultAssignment extends JSStatement {
}
