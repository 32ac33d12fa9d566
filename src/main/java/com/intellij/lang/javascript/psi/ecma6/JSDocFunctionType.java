package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A function type in JSDoc: function(string): number.
 */
public interface JSDocFunctionType extends JSElement {
}
