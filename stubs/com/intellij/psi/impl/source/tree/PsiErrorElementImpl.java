// Stand-in for the IDE platform's error node: a place where the parser found a syntax error.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.TokenType;
import org.jetbrains.annotations.NotNull;

public class PsiErrorElementImpl extends CompositeElement implements PsiErrorElement {
  private final String myErrorDescription;

  public PsiErrorElementImpl(@NotNull String errorDescription) {
    super(TokenType.ERROR_ELEMENT);
    myErrorDescription = errorDescription;
  }

  @Override
  public @NotNull String getErrorDescription() {
    return myErrorDescription;
  }

  @Override
  public @NotNull com.intellij.lang.ASTNode getNode() {
    return this;
  }
}
