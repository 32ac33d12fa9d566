package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A member of an extends or implements list.
 */
public interface JSReferenceListMember extends JSElement {
}
