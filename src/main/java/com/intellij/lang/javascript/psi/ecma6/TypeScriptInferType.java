package com.intellij.lang.javascript.psi.ecma6;

/**
 * An infer type in a conditional type.
 */
public interface TypeScriptInferType extends TypeScriptType, TypeScriptGenericOrMappedTypeParameter {
}
