package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;

/**
 * A TypeScript type alias.
 */
public interface TypeScriptTypeAlias extends JSNamedElement {
}
