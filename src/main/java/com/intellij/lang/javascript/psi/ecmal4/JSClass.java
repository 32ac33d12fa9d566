package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

/**
 * A class or interface.
 */
public interface JSClass extends JSElementBase {
  default @Nullable JSReferenceList getExtendsList() {
    for (PsiElement child : getChildren()) {
      if (child instanceof JSReferenceList list && list.getNode().findChildByType(JSTokenTypes.EXTENDS_KEYWORD) != null) return list;
    }
    return null;
  }

  default @Nullable JSAttributeList getAttributeList() {
    return PsiTreeUtil.getChildOfType(this, JSAttributeList.class);
  }

  default @Nullable JSFunction getConstructor() {
    for (PsiElement child : getChildren()) {
      if (child instanceof JSFunction function && "constructor".equals(function.getName())) return function;
    }
    return null;
  }
}
