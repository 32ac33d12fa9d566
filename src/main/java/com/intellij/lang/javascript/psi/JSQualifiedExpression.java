package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.Nullable;

/**
 * An expression with an optional qualifier before a dot.
 */
public interface JSQualifiedExpression extends JSExpression {
  /** The expression before the dot. */
  default @Nullable JSExpression getQualifier() {
    PsiElement first = getFirstChild();
    // The first child counts as qualifier only when a DOT or ELVIS token is a direct child;
    // otherwise the result is null.
    return first instanceof JSExpression e && getNode().findChildByType(TokenSet.create(JSTokenTypes.DOT, JSTokenTypes.ELVIS)) != null ? e : null;
  }
}
