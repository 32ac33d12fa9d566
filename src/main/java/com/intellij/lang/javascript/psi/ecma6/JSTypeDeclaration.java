package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A type written in code.
 */
public interface JSTypeDeclaration extends JSElement {
}
