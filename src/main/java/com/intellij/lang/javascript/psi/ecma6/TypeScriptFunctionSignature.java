package com.intellij.lang.javascript.psi.ecma6;

/**
 * A method of a TypeScript interface or type literal.
 */
public interface TypeScriptFunctionSignature extends TypeScriptFunction, JSFunctionSignature {
}
