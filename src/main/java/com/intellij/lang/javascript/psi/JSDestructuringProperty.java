package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSTokenTypes;

/**
 * A property of an object pattern.
 */
public interface JSDestructuringProperty extends JSElement {
  /** ...rest */
  default boolean isRest() {
    // Only direct children are searched, so a ... inside a nested pattern does not count.
    return getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
  }
}
