package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A declaration with an initial value.
 */
public interface JSInitializerOwner extends JSElement {
  /**
   * Null when the declaration has no initial value.
   */
  @Nullable JSExpression getInitializerOrStub();
}
