// Stand-in for the IDE platform's PsiErrorElement: a syntax error in the tree.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiErrorElement extends PsiElement {
  @NotNull String getErrorDescription();
}
