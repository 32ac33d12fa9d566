package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A meta property, as new.target or import.meta.
 */
public interface Es6MetaProperty extends JSExpression {
  /** The name after the dot: target of new.target, meta of import.meta. */
  default @Nullable PsiElement getNameIdentifier() {
    PsiElement last = getLastChild();
    // Null when the last child is no identifier, as in an incomplete `new.`.
    return last != null && last.getNode().getElementType() == JSTokenTypes.IDENTIFIER ? last : null;
  }
}
