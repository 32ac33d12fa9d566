// Stand-in for the IDE platform's EmbeddedTokenHighlighter: colours of a language's tokens inside another
// language's files.
package com.intellij.ide.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;

public interface EmbeddedTokenHighlighter {
  @NotNull MultiMap<IElementType, TextAttributesKey> getEmbeddedTokenAttributes();
}
