package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * An element with a type.
 */
public interface JSTypeOwner extends JSElement {
  /**
   * Null when the type is not known.
   */
  @Nullable JSType getJSType();
}
