package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An index signature of a TypeScript type.
 */
public interface TypeScriptIndexSignature extends JSElement {
  /** The name of the key in [key: string]. */
  default @Nullable PsiElement getParameterNameElement() {
    // The first direct IDENTIFIER child is taken as the key's name; tokens inside child elements
    // are not seen.
    ASTNode name = getNode().findChildByType(JSTokenTypes.IDENTIFIER);
    return name == null ? null : name.getPsi();
  }
}
