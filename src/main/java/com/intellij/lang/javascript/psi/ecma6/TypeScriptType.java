package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A TypeScript type.
 */
public interface TypeScriptType extends JSElement {
}
