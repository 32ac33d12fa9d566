package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.psi.tree.TokenSet;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A TypeScript namespace, or a module declared with declare module.
 */
public interface TypeScriptModule extends JSElementBase {
  /** Whether the module is named by a string, as in declare module "name". */
  boolean isExternal();

  /** The dotted name, as in namespace A.B. */
  @Override
  default String getName() {
    // Only identifier tokens that sit directly under the node are joined, so `namespace A.B` gives
    // "A.B"; with none, the result is empty.
    return Arrays.stream(getNode().getChildren(TokenSet.create(JSTokenTypes.IDENTIFIER))).map(n -> n.getText()).collect(Collectors.joining("."));
  }
}
