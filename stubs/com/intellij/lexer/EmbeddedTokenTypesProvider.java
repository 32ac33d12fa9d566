// Stand-in for the IDE platform's EmbeddedTokenTypesProvider: names the element type of a language's
// content embedded in another file, such as a script in HTML.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface EmbeddedTokenTypesProvider {
  @NotNull String getName();

  @NotNull IElementType getElementType();
}
