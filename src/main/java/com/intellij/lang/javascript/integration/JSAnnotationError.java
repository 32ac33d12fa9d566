package com.intellij.lang.javascript.integration;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error an external tool reported for a file. Lines and columns are 0-based; -1 when the error has no position.
 */
public interface JSAnnotationError {
  @Nullable String getAbsoluteFilePath();

  @Nls @NotNull String getDescription();

  default @Nls @Nullable String getTooltipText() {
    return null;
  }

  @NotNull HighlightSeverity getSeverity();

  default @Nullable ProblemHighlightType getHighlightType() {
    return null;
  }

  int getLine();

  int getColumn();

  /**
   * With no end given, the error covers a single position: the end is the start.
   */
  default int getEndLine() {
    return getLine();
  }

  /**
   * Same as getEndLine: the end column defaults to the start column.
   */
  default int getEndColumn() {
    return getColumn();
  }
}
