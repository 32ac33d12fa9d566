// Stand-in for the IDE platform's TextEditor: a file editor showing text.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface TextEditor extends FileEditor {
  @NotNull Editor getEditor();
}
