// Stand-in for the IDE platform's DocumentEvent: an edit of a document, the text at the offset replaced.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public record DocumentEvent(@NotNull Document getDocument, int getOffset, int getOldLength, @NotNull CharSequence getNewFragment) {
  /** Where moved text came from; the offset itself for an edit that is no move. */
  public int getMoveOffset() {
    return getOffset;
  }
}
