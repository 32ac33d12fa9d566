package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A name and value of an ActionScript metadata attribute.
 */
public interface JSAttributeNameValuePair extends JSElement {
}
