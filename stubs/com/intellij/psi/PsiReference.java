// Stand-in for the IDE platform's PsiReference: a reference in the code to a declaration.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.Nullable;

public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  @Nullable PsiElement resolve();

  PsiElement getElement();

  /** The range of the reference's text in its element. */
  default TextRange getRangeInElement() {
    return new TextRange(0, getElement().getTextLength());
  }

  default boolean isReferenceTo(PsiElement element) {
    return element != null && element.equals(resolve());
  }

  /** Puts the new name in the reference's text; the element then. */
  default PsiElement handleElementRename(String newElementName) {
    PsiElement element = getElement();
    TextRange range = getRangeInElement().shiftRight(element.getTextRange().getStartOffset());
    PsiFile file = element.getContainingFile();
    PsiDocumentManager.getInstance(file.getProject()).getDocument(file).replaceString(range.getStartOffset(), range.getEndOffset(), newElementName);
    return element;
  }
}
