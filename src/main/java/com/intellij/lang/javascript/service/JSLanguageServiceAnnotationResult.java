/*
 * Holds one error a language service reported: its text, an optional file path, the start and end
 * line and column, and the severity. Instances compare and hash field by field, so two reports of
 * the same error at the same place are equal. buildError wraps a message that has no file, with
 * every position at -1, as a single ERROR.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Objects;

/**
 * An error a language service reported, with its file and 0-based position (-1 when it has none).
 */
public class JSLanguageServiceAnnotationResult implements JSAnnotationError {
  private final @Nls String myDescription;
  /**
   * Null when the error belongs to no file, as in buildError.
   */
  private final @Nullable String myAbsoluteFilePath;
  private final int myLine;
  private final int myColumn;
  private final int myEndLine;
  private final int myEndColumn;
  private final @NotNull HighlightSeverity mySeverity;

  public JSLanguageServiceAnnotationResult(@Nls @NotNull String description,
                                           @Nullable String absoluteFilePath,
                                           int line, int column, int endLine, int endColumn,
                                           @NotNull HighlightSeverity severity) {
    myDescription = description;
    myAbsoluteFilePath = absoluteFilePath;
    myLine = line;
    myColumn = column;
    myEndLine = endLine;
    myEndColumn = endColumn;
    mySeverity = severity;
  }

  /**
   * A service error that belongs to no file, such as a failed start.
   */
  public static @NotNull List<JSAnnotationError> buildError(@Nls @NotNull String text) {
    // List.of gives an immutable list, so callers cannot add to it.
    return List.of(new JSLanguageServiceAnnotationResult(text, null, -1, -1, -1, -1, HighlightSeverity.ERROR));
  }

  @Override
  public @Nullable String getAbsoluteFilePath() {
    return myAbsoluteFilePath;
  }

  @Override
  public @Nls @NotNull String getDescription() {
    return myDescription;
  }

  @Override
  public @NotNull HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  public int getColumn() {
    return myColumn;
  }

  @Override
  public int getEndLine() {
    return myEndLine;
  }

  @Override
  public int getEndColumn() {
    return myEndColumn;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares getClass rather than using instanceof, so an instance of a subclass never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) return false;
    JSLanguageServiceAnnotationResult result = (JSLanguageServiceAnnotationResult)o;
    return myLine == result.myLine && myColumn == result.myColumn && myEndLine == result.myEndLine && myEndColumn == result.myEndColumn &&
           myDescription.equals(result.myDescription) && Objects.equals(myAbsoluteFilePath, result.myAbsoluteFilePath) &&
           mySeverity.equals(result.mySeverity);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDescription, myAbsoluteFilePath, myLine, myColumn, myEndLine, myEndColumn, mySeverity);
  }

  @Override
  public String toString() {
    return mySeverity + " " + myAbsoluteFilePath + ":" + (myLine + 1) + ":" + (myColumn + 1) + " " + myDescription;
  }
}
