package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSTokenTypes;

/**
 * A literal: a number, string, regular expression, boolean or null.
 */
public interface JSLiteralExpression extends JSExpression {
  default boolean isRegExpLiteral() {
    // Only direct children are searched; a regular expression token there marks the literal.
    return getNode().findChildByType(JSTokenTypes.REGEXP_LITERAL) != null;
  }
}
