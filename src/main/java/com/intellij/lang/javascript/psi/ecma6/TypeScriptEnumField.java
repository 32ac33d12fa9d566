package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSField;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A member of a TypeScript enum.
 */
public interface TypeScriptEnumField extends JSField {
  default @NotNull EnumConstantValue getConstantValue() {
    // Computed again on every call, walking back over the earlier members.
    return EnumConstantValue.of(this);
  }

  /** The name as written: an identifier or a string literal. */
  default @Nullable PsiElement getNameIdentifier() {
    return getFirstChild();
  }

  default @Nullable TypeScriptEnum getOwner() {
    // Null when the parent is not an enum.
    return getParent() instanceof TypeScriptEnum owner ? owner : null;
  }
}
