package com.intellij.lang.javascript.psi.ecma6;

/**
 * An indexed access type, as T[K].
 */
public interface TypeScriptIndexedAccessType extends TypeScriptType {
}
