package com.intellij.lang.javascript.psi.ecma6;

/**
 * A function or constructor type.
 */
public interface TypeScriptFunctionType extends TypeScriptType {
}
