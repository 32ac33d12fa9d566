package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The module an import or export names.
 */
public interface ES6FromClause extends JSElement {
}
