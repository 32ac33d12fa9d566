// Stand-in for the IDE platform's PsiNameIdentifierOwner: an element whose name is one of its children.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiNameIdentifierOwner extends PsiNamedElement {
  @Nullable PsiElement getNameIdentifier();
}
