package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/**
 * A function declaration or method.
 */
public interface JSFunction extends JSFunctionItem, JSElementBase, JSAttributeListOwner {
  /** The constructor of a class. */
  default boolean isConstructor() {
    return "constructor".equals(getName()) && getParent() instanceof JSClass;
  }
}
