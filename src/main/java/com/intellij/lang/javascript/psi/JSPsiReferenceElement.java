package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An element that refers to a declaration by a name.
 */
public interface JSPsiReferenceElement extends PsiElement {
  /** The identifier of the name referred to. */
  @Nullable PsiElement getReferenceNameElement();
}
