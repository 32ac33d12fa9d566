// Stand-in for the IDE platform's PsiReferenceBase: a reference over a range of an element's text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private final TextRange myRange;

  protected PsiReferenceBase(@NotNull T element, @NotNull TextRange rangeInElement) {
    myElement = element;
    myRange = rangeInElement;
  }

  @Override
  public @NotNull T getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  /** A reference to an element known when it is made. */
  public static class Immediate<T extends PsiElement> extends PsiReferenceBase<T> {
    private final PsiElement myResolveTo;

    public Immediate(@NotNull T element, @NotNull TextRange rangeInElement, PsiElement resolveTo) {
      super(element, rangeInElement);
      myResolveTo = resolveTo;
    }

    @Override
    public PsiElement resolve() {
      return myResolveTo;
    }
  }
}
