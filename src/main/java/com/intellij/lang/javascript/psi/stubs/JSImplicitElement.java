package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A declaration that the code implies without writing it, such as a property a framework defines; its parent is the
 * element that implies it.
 */
public interface JSImplicitElement extends JSElement {
}
