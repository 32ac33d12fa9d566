package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

/**
 * An element of JavaScript code.
 */
public interface JSElement extends PsiElement {
}
