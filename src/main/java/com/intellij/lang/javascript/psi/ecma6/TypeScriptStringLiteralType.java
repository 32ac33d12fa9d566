package com.intellij.lang.javascript.psi.ecma6;

/**
 * A literal type.
 */
public interface TypeScriptStringLiteralType extends TypeScriptType {
}
