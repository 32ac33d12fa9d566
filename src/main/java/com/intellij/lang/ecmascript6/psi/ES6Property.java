package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSProperty;

/**
 * A property of an object literal, also in the shorthand forms of ES6.
 */
public interface ES6Property extends JSProperty {
  /** { name } */
  default boolean isShorthanded() {
    // Any property without a colon counts as shorthand.
    return getNode().findChildByType(JSTokenTypes.COLON) == null;
  }
}
