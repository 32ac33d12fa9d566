package com.intellij.lang.javascript.psi.ecma6;

/**
 * A type literal.
 */
public interface TypeScriptObjectType extends TypeScriptType {
}
