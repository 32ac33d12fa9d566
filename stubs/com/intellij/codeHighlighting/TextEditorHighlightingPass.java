// Stand-in for the IDE platform's TextEditorHighlightingPass: one highlighting pass over a document,
// which first collects its information and then applies it to the editor.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class TextEditorHighlightingPass {
  protected final @NotNull Project myProject;
  protected final @NotNull Document myDocument;
  protected final boolean myRunIntentionPassAfter;
  private int myId;

  protected TextEditorHighlightingPass(@NotNull Project project, @NotNull Document document, boolean runIntentionPassAfter) {
    myProject = project;
    myDocument = document;
    myRunIntentionPassAfter = runIntentionPassAfter;
  }

  public final void collectInformation(@NotNull ProgressIndicator progress) {
    doCollectInformation(progress);
  }

  public final void applyInformationToEditor() {
    // Applies even to a changed document; the platform skips a stale pass.
    doApplyInformationToEditor();
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  public int getId() {
    return myId;
  }

  public void setId(int id) {
    myId = id;
  }
}
