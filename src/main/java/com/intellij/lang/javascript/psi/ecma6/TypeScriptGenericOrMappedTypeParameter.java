package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;

/**
 * A type parameter of a declaration or of a mapped type.
 */
public interface TypeScriptGenericOrMappedTypeParameter extends JSNamedElement {
}
