// Stand-in for the IDE platform's DocumentListener: told of each edit of a document.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

public interface DocumentListener {
  default void documentChanged(@NotNull DocumentEvent event) {
  }
}
