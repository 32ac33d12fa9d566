package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

/**
 * A function declaration or method.
 */
public interface JSFunction extends JSFunctionItem, JSElementBase, JSAttributeListOwner {
  /** The constructor of a class. */
  default boolean isConstructor() {
    // Only a direct child of a class counts. A method named constructor elsewhere, such as in an
    // object literal, does not.
    return "constructor".equals(getName()) && getParent() instanceof JSClass;
  }

  default @Nullable JSParameterList getParameterList() {
    // The first direct child parameter list, or null when there is none.
    return PsiTreeUtil.getChildOfType(this, JSParameterList.class);
  }

  /** The return type as written; null when none is. */
  default @Nullable JSType getReturnType() {
    TypeScriptType type = TypeScriptTypeParser.typeAfter(this, null);
    return type == null ? null : type.getJSType();
  }
}
