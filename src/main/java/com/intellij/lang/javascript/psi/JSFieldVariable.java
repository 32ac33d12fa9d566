package com.intellij.lang.javascript.psi;

/**
 * A variable that is a member of a class or enum.
 */
public interface JSFieldVariable extends JSVariable {
}
