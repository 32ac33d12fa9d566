package com.intellij.lang.javascript.psi.ecma6;

/**
 * A type named by reference, possibly with type arguments.
 */
public interface TypeScriptSingleType extends TypeScriptType {
}
