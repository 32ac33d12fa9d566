package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;

/**
 * A property of a TypeScript interface or type literal.
 */
public interface TypeScriptPropertySignature extends JSNamedElement, JSComputedPropertyNameOwner {
}
