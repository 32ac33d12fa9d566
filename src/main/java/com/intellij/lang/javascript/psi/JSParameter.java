package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSTokenTypes;

/**
 * A parameter of a function.
 */
public interface JSParameter extends JSVariable {
  /** Marked with ? or given a default value. */
  default boolean isOptional() {
    // An = child means a default value, as in b = 1, which also makes the parameter optional.
    return getNode().findChildByType(JSTokenTypes.QUEST) != null || getNode().findChildByType(JSTokenTypes.EQ) != null;
  }

  /** ...rest */
  default boolean isRest() {
    // Only a direct ... token counts.
    return getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
  }
}
