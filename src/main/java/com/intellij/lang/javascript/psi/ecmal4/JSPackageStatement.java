package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSStatement;

/**
 * An ActionScript package.
 */
public interface JSPackageStatement extends JSStatement {
}
