package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import org.jetbrains.annotations.Nullable;

/**
 * A variable.
 */
public interface JSVariable extends JSNamedElement {
  /** The expression after "=". */
  default @Nullable JSExpression getInitializer() {
    for (ASTNode node = getNode().findChildByType(JSTokenTypes.EQ); node != null; node = node.getTreeNext()) {
      if (node.getPsi() instanceof JSExpression expression) return expression;
    }
    return null;
  }
}
