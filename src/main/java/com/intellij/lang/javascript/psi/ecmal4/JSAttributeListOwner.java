package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration with modifiers such as export or static, written before it or before the statement that declares it.
 */
public interface JSAttributeListOwner extends JSNamedElement {
  default @Nullable JSAttributeList getAttributeList() {
    JSAttributeList own = PsiTreeUtil.getChildOfType(this, JSAttributeList.class);
    // An own list wins. Otherwise, only when the parent is a statement, the statement's list is
    // used: in `export const a = 1` the statement holds export, not the variable.
    return own != null || !(getParent() instanceof JSStatement) ? own : PsiTreeUtil.getChildOfType(getParent(), JSAttributeList.class);
  }
}
