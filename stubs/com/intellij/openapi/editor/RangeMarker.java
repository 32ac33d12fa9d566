// Stand-in for the IDE platform's RangeMarker: a range of a document.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface RangeMarker {
  @NotNull Document getDocument();

  int getStartOffset();

  int getEndOffset();
}
