package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import org.jetbrains.annotations.Nullable;

/**
 * A variable.
 */
public interface JSVariable extends JSNamedElement, JSTypeOwner {
  /** The expression after "=". */
  default @Nullable JSExpression getInitializer() {
    for (ASTNode node = getNode().findChildByType(JSTokenTypes.EQ); node != null; node = node.getTreeNext()) {
      if (node.getPsi() instanceof JSExpression expression) return expression;
    }
    return null;
  }

  /** The type written after the name, else the type of a constant initializer. */
  @Override
  default @Nullable JSType getJSType() {
    TypeScriptType declared = TypeScriptTypeParser.typeAfter(this, JSTokenTypes.COLON);
    if (declared != null) return declared.getJSType();
    JSExpression initializer = getInitializer();
    return initializer == null ? null : JSTypeEvaluator.getTypeFromConstant(initializer);
  }
}
