package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/**
 * A TypeScript type alias.
 */
public interface TypeScriptTypeAlias extends JSClass {
}
