package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A name, possibly qualified, that refers to a declaration.
 */
public interface JSReferenceExpression extends JSQualifiedExpression, JSPsiReferenceElement {
  /** The name after the qualifier: its last identifier. */
  @Override
  default @Nullable PsiElement getReferenceNameElement() {
    ASTNode name = null;
    // Every direct child is checked, and the last identifier-like one is kept. In a.b.c the
    // qualifier a.b is a single child, so the name is c.
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (JSKeywordSets.IDENTIFIER_NAMES.contains(child.getElementType())) name = child;
    }
    return name == null ? null : name.getPsi();
  }
}
