// Stand-in for the IDE platform's LocalSearchScope: usages only inside some elements.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class LocalSearchScope extends SearchScope {
  private final PsiElement[] myScope;

  public LocalSearchScope(@NotNull PsiElement @NotNull ... scope) {
    myScope = scope;
  }

  /** Whether one of the elements is in the file. */
  @Override
  public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return java.util.Arrays.stream(myScope).anyMatch(e -> file.equals(e.getContainingFile().getVirtualFile()));
  }
}
