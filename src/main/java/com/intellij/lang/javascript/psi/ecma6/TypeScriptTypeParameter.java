package com.intellij.lang.javascript.psi.ecma6;

/**
 * A type parameter.
 */
public interface TypeScriptTypeParameter extends TypeScriptGenericOrMappedTypeParameter {
}
