package com.intellij.lang.javascript.psi;

import com.intellij.psi.tree.IElementType;

/**
 * A unary operator before its operand.
 */
public interface JSPrefixExpression extends JSExpression {
  /** The operator token's type. */
  IElementType getOperationSign();
}
