/*
 * Reports a const type parameter, as in <const T>, when a const keyword is among the node's direct
 * children.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.JSTokenTypes;

/**
 * A type parameter.
 */
public interface TypeScriptTypeParameter extends TypeScriptGenericOrMappedTypeParameter {
  /** <const T> */
  default boolean isConst() {
    return getNode().findChildByType(JSTokenTypes.CONST_KEYWORD) != null;
  }
}
