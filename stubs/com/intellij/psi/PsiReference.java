// Stand-in for the IDE platform's PsiReference: a reference in the code to a declaration.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  @Nullable PsiElement resolve();
}
