// Stand-in for the IDE platform's AutoPopupController: the completion popup to come; the host has none to show, so
// it keeps the editor it was asked for.
package com.intellij.codeInsight;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class AutoPopupController {
  public @Nullable Editor scheduledEditor;

  public static @NotNull AutoPopupController getInstance(@NotNull Project project) {
    return project.getService(AutoPopupController.class);
  }

  public void scheduleAutoPopup(@NotNull Editor editor) {
    scheduledEditor = editor;
  }
}
