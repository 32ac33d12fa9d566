package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A parameter of a JSDoc function type.
 */
public interface JSDocFunctionTypeParameter extends JSElement {
}
