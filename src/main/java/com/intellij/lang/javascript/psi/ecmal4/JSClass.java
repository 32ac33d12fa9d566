package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElementBase;

/**
 * A class or interface.
 */
public interface JSClass extends JSElementBase {
}
