/*
 * Finds the returned value as the statement's first expression child; a bare return gives null.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

/**
 * A return statement.
 */
public interface JSReturnStatement extends JSStatement {
  default @Nullable JSExpression getExpression() {
    return PsiTreeUtil.getChildOfType(this, JSExpression.class);
  }
}
