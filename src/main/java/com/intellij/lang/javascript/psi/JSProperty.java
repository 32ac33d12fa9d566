package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;

/**
 * A property of an object literal.
 */
public interface JSProperty extends JSElementBase, JSComputedPropertyNameOwner {
}
