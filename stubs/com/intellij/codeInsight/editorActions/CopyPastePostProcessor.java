// Stand-in for the IDE platform's CopyPastePostProcessor: collects data on copy and acts on it after paste.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.awt.datatransfer.Transferable;
import java.util.List;

public abstract class CopyPastePostProcessor<T extends TextBlockTransferableData> {
  public static final ExtensionPointName<CopyPastePostProcessor<? extends TextBlockTransferableData>> EP_NAME =
    ExtensionPointName.create("com.intellij.copyPastePostProcessor");

  public abstract @NotNull List<T> collectTransferableData(@NotNull PsiFile file, @NotNull Editor editor, int @NotNull [] startOffsets,
                                                           int @NotNull [] endOffsets);

  public @NotNull List<T> extractTransferableData(@NotNull Transferable content) {
    return List.of();
  }

  public void processTransferableData(@NotNull Project project, @NotNull Editor editor, @NotNull RangeMarker bounds, int caretOffset,
                                      @NotNull Ref<? super Boolean> indented, @NotNull List<? extends T> values) {
  }

  public boolean requiresAllDocumentsToBeCommitted(@NotNull Editor editor, @NotNull Project project) {
    return true;
  }
}
