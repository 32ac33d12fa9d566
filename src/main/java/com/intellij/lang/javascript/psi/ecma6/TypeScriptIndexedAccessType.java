package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An indexed access type, as T[K].
 */
public interface TypeScriptIndexedAccessType extends TypeScriptType {
  /** The index type, as K in T[K]. */
  default @Nullable TypeScriptType getParameterTypeElement() {
    PsiElement[] types = java.util.Arrays.stream(getChildren()).filter(TypeScriptType.class::isInstance).toArray(PsiElement[]::new);
    // T is the first type child and K the second; with fewer than two, the result is null.
    return types.length > 1 ? (TypeScriptType)types[1] : null;
  }
}
