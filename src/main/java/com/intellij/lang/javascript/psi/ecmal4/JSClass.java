package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;

/**
 * A class, interface or enum.
 */
public interface JSClass extends JSElementBase, JSAttributeListOwner {
  default boolean isInterface() {
    return this instanceof TypeScriptInterface;
  }
}
