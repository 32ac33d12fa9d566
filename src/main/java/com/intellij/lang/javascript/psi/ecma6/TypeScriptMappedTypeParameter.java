package com.intellij.lang.javascript.psi.ecma6;

/**
 * The parameter of a mapped type.
 */
public interface TypeScriptMappedTypeParameter extends TypeScriptGenericOrMappedTypeParameter {
}
