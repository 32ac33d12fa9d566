package com.intellij.lang.javascript.psi.ecma6;

/**
 * A TypeScript interface.
 */
public interface TypeScriptInterface extends TypeScriptInterfaceClass {
}
