/*
 * Reads a variable's parts from its syntax. The initializer is the first expression at or after
 * the "=" token. It also serves as the stub-or-initializer value and is the only source of the
 * type, which is evaluated as a constant. The written type is the first TypeScript type child.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

/**
 * A variable.
 */
public interface JSVariable extends JSFieldVariable, JSTypeDeclarationOwner {
  @Override
  default @Nullable JSExpression getInitializerOrStub() {
    return getInitializer();
  }

  /** The type written after the colon. */
  @Override
  default @Nullable PsiElement getTypeElement() {
    return PsiTreeUtil.getChildOfType(this, TypeScriptType.class);
  }

  /** The type of the constant it is initialized with. */
  @Override
  default @Nullable JSType getJSType() {
    JSExpression initializer = getInitializer();
    // Without an initializer no type is given, even when a type is written after the colon.
    return initializer == null ? null : JSTypeEvaluator.getTypeFromConstant(initializer);
  }

  /** The expression after "=". */
  default @Nullable JSExpression getInitializer() {
    // The walk starts at "=" itself, which is not an expression, and moves right through siblings;
    // with no "=" the result is null.
    for (ASTNode node = getNode().findChildByType(JSTokenTypes.EQ); node != null; node = node.getTreeNext()) {
      if (node.getPsi() instanceof JSExpression expression) return expression;
    }
    return null;
  }
}
