// Stand-in for the IDE platform's ScrollingModel: the listeners of an editor's visible area.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.VisibleAreaListener;
import org.jetbrains.annotations.NotNull;

public interface ScrollingModel {
  void addVisibleAreaListener(@NotNull VisibleAreaListener listener);

  void removeVisibleAreaListener(@NotNull VisibleAreaListener listener);
}
