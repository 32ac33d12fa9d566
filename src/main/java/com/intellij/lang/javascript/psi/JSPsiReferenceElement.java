package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element that is its own reference to a declaration by name.
 */
public interface JSPsiReferenceElement extends JSElement, PsiPolyVariantReference {
  @Nullable PsiElement getReferenceNameElement();

  default @Nullable String getReferenceName() {
    PsiElement name = getReferenceNameElement();
    return name == null ? null : name.getText();
  }

  @Override
  default ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return JSResolveUtil.multiResolve(this);
  }

  @Override
  default @Nullable PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    // Null unless exactly one declaration is found; none or several give no target.
    return results.length == 1 ? results[0].getElement() : null;
  }

  @Override
  default PsiReference getReference() {
    // The element is its own reference, so it returns itself here and in getElement.
    return this;
  }

  @Override
  default PsiElement getElement() {
    return this;
  }

  /** The range of the name. */
  @Override
  default TextRange getRangeInElement() {
    PsiElement name = getReferenceNameElement();
    // The range is relative to this element's start: a name at 10..13 in an element starting at 8
    // gives 2..5. Without a name element the whole text is used.
    return name == null ? new TextRange(0, getTextLength()) : name.getTextRange().shiftRight(-getTextRange().getStartOffset());
  }

  /** Whether it names the element: where it resolves to, or the local declaration of its name, such as an import. */
  @Override
  default boolean isReferenceTo(PsiElement element) {
    // A null element is never named. The local lookup also matches a declaration that resolve does
    // not return.
    return element != null && (element.equals(resolve()) || element.equals(JSStubBasedPsiTreeUtil.resolveReferenceLocally(this, getReferenceName())));
  }
}
