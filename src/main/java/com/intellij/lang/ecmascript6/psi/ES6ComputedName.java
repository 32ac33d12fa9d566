package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A computed property name.
 */
public interface ES6ComputedName extends JSElement {
}
