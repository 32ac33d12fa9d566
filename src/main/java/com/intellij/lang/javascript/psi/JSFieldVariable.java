/*
 * Gives variables and fields a context from their attribute list: STATIC when the list has the
 * static modifier, and INSTANCE otherwise, including when there is no list.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.types.JSContext;
import org.jetbrains.annotations.NotNull;

/**
 * A variable or field.
 */
public interface JSFieldVariable extends JSElementBase, JSAttributeListOwner, JSInitializerOwner {
  /** Static for a static field. */
  default @NotNull JSContext getJSContext() {
    JSAttributeList list = getAttributeList();
    return list != null && list.hasModifier(JSAttributeList.ModifierType.STATIC) ? JSContext.STATIC : JSContext.INSTANCE;
  }
}
