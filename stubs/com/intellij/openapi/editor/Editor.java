// Stand-in for the IDE platform's Editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Editor {
  @NotNull Document getDocument();

  @NotNull ScrollingModel getScrollingModel();

  @NotNull CaretModel getCaretModel();

  @Nullable Project getProject();

  VirtualFile getVirtualFile();

  boolean isDisposed();

  /** The text the editor shows on screen; the host shows all of it. */
  default @NotNull TextRange calculateVisibleRange() {
    return new TextRange(0, getDocument().getTextLength());
  }
}
