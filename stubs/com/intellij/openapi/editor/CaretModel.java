// Stand-in for the IDE platform's CaretModel: where the caret of an editor is.
package com.intellij.openapi.editor;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);
}
