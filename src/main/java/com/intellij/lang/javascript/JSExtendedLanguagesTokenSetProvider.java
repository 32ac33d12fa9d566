package com.intellij.lang.javascript;

import com.intellij.psi.tree.TokenSet;

/**
 * Node types that every dialect of JavaScript shares, as token sets.
 */
public final class JSExtendedLanguagesTokenSetProvider {
  /**
   * Holds the TypeScript module node type alone.
   */
  public static final TokenSet TYPESCRIPT_MODULES = TokenSet.create(JSStubElementTypes.TYPESCRIPT_MODULE);
}
