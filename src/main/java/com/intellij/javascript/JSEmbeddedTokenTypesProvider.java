/*
 * Supplies, through EmbeddedTokenTypesProvider, the name "javascript" paired with the JavaScript
 * embedded-content element type.
 */
package com.intellij.javascript;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lexer.EmbeddedTokenTypesProvider;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSEmbeddedTokenTypesProvider implements EmbeddedTokenTypesProvider {
  @Override
  @NotNull
  public String getName() {
    return "javascript";
  }

  @Override
  @NotNull
  public IElementType getElementType() {
    // Returns a shared constant, so every call yields the same element type instance.
    return JSStubElementTypes.EMBEDDED_CONTENT;
  }
}
