package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import org.jetbrains.annotations.Nullable;

/**
 * A variable.
 */
public interface JSVariable extends JSNamedElement, JSTypeOwner {
  /** The type of the constant it is initialized with. */
  @Override
  default @Nullable JSType getJSType() {
    JSExpression initializer = getInitializer();
    return initializer == null ? null : JSTypeEvaluator.getTypeFromConstant(initializer);
  }

  /** The expression after "=". */
  default @Nullable JSExpression getInitializer() {
    for (ASTNode node = getNode().findChildByType(JSTokenTypes.EQ); node != null; node = node.getTreeNext()) {
      if (node.getPsi() instanceof JSExpression expression) return expression;
    }
    return null;
  }
}
