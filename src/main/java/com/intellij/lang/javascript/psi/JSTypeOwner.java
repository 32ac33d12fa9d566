package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * An element that has a type: a variable, a property, a parameter.
 */
public interface JSTypeOwner extends JSElement {
  @Nullable JSType getJSType();
}
