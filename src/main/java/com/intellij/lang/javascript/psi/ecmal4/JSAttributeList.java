/*
 * Each ModifierType carries its keyword token, and hasModifier reports the modifier as present
 * when that token is a direct child node of the list.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.tree.IElementType;

/**
 * The modifiers and decorators of a declaration.
 */
public interface JSAttributeList extends JSElement {
  enum ModifierType {
    STATIC(JSTokenTypes.STATIC_KEYWORD), DECLARE(JSTokenTypes.DECLARE_KEYWORD);

    final IElementType keyword;

    ModifierType(IElementType keyword) {
      this.keyword = keyword;
    }
  }

  default boolean hasModifier(ModifierType type) {
    return getNode().findChildByType(type.keyword) != null;
  }
}
