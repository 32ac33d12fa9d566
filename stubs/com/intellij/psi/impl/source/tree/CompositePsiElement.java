// Stand-in for the IDE platform's CompositePsiElement: a syntax tree node that is its own PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class CompositePsiElement extends CompositeElement implements PsiElement {
  public CompositePsiElement(@NotNull IElementType type) {
    super(type);
  }

  @Override
  public @NotNull ASTNode getNode() {
    return this;
  }
}
