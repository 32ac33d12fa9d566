package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;

/**
 * The extends clause of a class.
 */
public interface ES6ReferenceList extends JSReferenceList {
}
