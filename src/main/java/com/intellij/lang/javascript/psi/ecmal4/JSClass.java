/*
 * Answers structural questions about a class by scanning its direct children in order and
 * returning the first match: the reference list holding an extends keyword, and the function whose
 * isConstructor is true. isInterface is an instanceof check on TypeScriptInterface.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A class, interface or enum.
 */
public interface JSClass extends JSElementBase, JSAttributeListOwner {
  default boolean isInterface() {
    return this instanceof TypeScriptInterface;
  }

  /**
   * A list holding only implements is skipped, so `class A implements B` gives null.
   */
  default @Nullable JSReferenceList getExtendsList() {
    for (PsiElement child : getChildren()) {
      if (child instanceof JSReferenceList list && list.getNode().findChildByType(JSTokenTypes.EXTENDS_KEYWORD) != null) return list;
    }
    return null;
  }

  default @Nullable JSFunction getConstructor() {
    for (PsiElement child : getChildren()) {
      if (child instanceof JSFunction function && function.isConstructor()) return function;
    }
    return null;
  }
}
