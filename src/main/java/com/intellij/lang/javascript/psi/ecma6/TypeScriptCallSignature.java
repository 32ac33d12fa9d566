package com.intellij.lang.javascript.psi.ecma6;

/**
 * A call or construct signature of a TypeScript type.
 */
public interface TypeScriptCallSignature extends TypeScriptFunction, JSFunctionSignature {
}
