package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import org.jetbrains.annotations.NotNull;

/**
 * The modifiers and decorators of a declaration.
 */
public interface JSAttributeList extends JSElement {
  enum ModifierType { STATIC, DECLARE }

  /** Whether the list has the modifier's keyword. */
  default boolean hasModifier(@NotNull ModifierType modifier) {
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getFirstChildNode() == null && child.getText().equals(modifier.name().toLowerCase())) return true;
    }
    return false;
  }
}
