package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An element whose type can be written: the type after its colon.
 */
public interface JSTypeDeclarationOwner extends JSTypeOwner {
  /**
   * Null when no type is written.
   */
  @Nullable PsiElement getTypeElement();
}
