// Stand-in for the IDE platform's InsertionContext: an item just put into an editor's text at the start offset,
// and the character that chose it. The file is the PSI of the editor's document as it is now.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class InsertionContext {
  private final Project myProject;
  private final Editor myEditor;
  private final int myStartOffset;
  private final char myCompletionChar;

  public InsertionContext(@NotNull Project project, @NotNull Editor editor, int startOffset, char completionChar) {
    myProject = project;
    myEditor = editor;
    myStartOffset = startOffset;
    myCompletionChar = completionChar;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }

  public @NotNull Document getDocument() {
    return myEditor.getDocument();
  }

  public @NotNull PsiFile getFile() {
    return PsiDocumentManager.getInstance(myProject).getPsiFile(getDocument());
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public char getCompletionChar() {
    return myCompletionChar;
  }
}
