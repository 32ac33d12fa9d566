package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/**
 * A TypeScript class or interface.
 */
public interface TypeScriptInterfaceClass extends JSClass {
}
