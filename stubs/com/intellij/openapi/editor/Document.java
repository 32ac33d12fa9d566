// Stand-in for the IDE platform's Document: the editable text of a file.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface Document {
  @NotNull String getText();

  @NotNull CharSequence getCharsSequence();

  @NotNull CharSequence getImmutableCharSequence();

  int getTextLength();

  long getModificationStamp();

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void setText(@NotNull CharSequence text);

  void replaceString(int startOffset, int endOffset, @NotNull CharSequence s);

  default void insertString(int offset, @NotNull CharSequence s) {
    replaceString(offset, offset, s);
  }

  default void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }
}
