// Stand-in for the IDE platform's PsiNamedElement: an element with a name that can be changed.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiNamedElement extends PsiElement {
  @Nullable String getName();

  PsiElement setName(@NotNull String name);
}
