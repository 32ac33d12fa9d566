package com.intellij.lang.javascript.psi.ecma6;

/**
 * A mapped type.
 */
public interface TypeScriptMappedType extends TypeScriptType {
}
