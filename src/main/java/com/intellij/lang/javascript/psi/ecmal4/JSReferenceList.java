package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * An extends or implements list.
 */
public interface JSReferenceList extends JSElement {
}
