package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

/**
 * A literal type.
 */
public interface TypeScriptStringLiteralType extends TypeScriptType {
  /** The literal the type is written as. */
  default @Nullable JSLiteralExpression getExpression() {
    // Only a direct child counts; null when the type holds no literal expression directly.
    return PsiTreeUtil.getChildOfType(this, JSLiteralExpression.class);
  }
}
