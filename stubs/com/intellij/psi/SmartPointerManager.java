// Stand-in for the IDE platform's SmartPointerManager: pointers to PSI elements. The stand-in's pointer holds the
// element it was made for.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public final class SmartPointerManager {
  public static <E extends PsiElement> @NotNull SmartPsiElementPointer<E> createPointer(@NotNull E element) {
    return () -> element;
  }
}
