package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;

import java.util.Arrays;

/**
 * An extends or implements list.
 */
public interface JSReferenceList extends JSElement {
  /** The types the list names. */
  default JSExpression[] getMembers() {
    // Only expression children count, in source order; an empty list gives an empty array.
    return Arrays.stream(getChildren()).filter(JSExpression.class::isInstance).toArray(JSExpression[]::new);
  }
}
