package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A JSDoc type with a modifier: ?T, !T, T= or ...T.
 */
public interface JSDocDecoratedType extends JSElement {
}
