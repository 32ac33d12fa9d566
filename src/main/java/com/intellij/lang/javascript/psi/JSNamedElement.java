/*
 * Reads and renames a declaration through its first IDENTIFIER child node: getName takes that
 * node's text, and setName overwrites that node's text range in the containing file's document
 * instead of editing the tree. Both go through getNameIdentifier, so an override of it changes
 * what is read and renamed.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration with a name.
 */
public interface JSNamedElement extends JSElement, PsiNameIdentifierOwner {
  /** The identifier that names it. */
  default @Nullable String getName() {
    PsiElement identifier = getNameIdentifier();
    return identifier == null ? null : identifier.getText();
  }

  @Override
  default @Nullable PsiElement getNameIdentifier() {
    // Only direct children are searched, and the first IDENTIFIER among them is taken.
    ASTNode identifier = getNode().findChildByType(JSTokenTypes.IDENTIFIER);
    return identifier == null ? null : identifier.getPsi();
  }

  /** Puts the name in place of the identifier in the file's document. */
  @Override
  default PsiElement setName(@NotNull String name) {
    PsiElement identifier = getNameIdentifier();
    // With no identifier nothing is replaced, yet this element is still returned.
    if (identifier != null) {
      TextRange range = identifier.getTextRange();
      PsiDocumentManager.getInstance(getProject()).getDocument(getContainingFile()).replaceString(range.getStartOffset(), range.getEndOffset(), name);
    }
    return this;
  }
}
