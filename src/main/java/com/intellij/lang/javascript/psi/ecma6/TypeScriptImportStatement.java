package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSStatement;

/**
 * A TypeScript import of the form import x = require("m").
 */
public interface TypeScriptImportStatement extends JSStatement, JSNamedElement {
}
