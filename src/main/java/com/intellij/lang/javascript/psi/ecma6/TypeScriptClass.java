package com.intellij.lang.javascript.psi.ecma6;

/**
 * A TypeScript class.
 */
public interface TypeScriptClass extends TypeScriptInterfaceClass {
}
