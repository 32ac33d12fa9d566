// Stand-in for the IDE platform's PsiDocumentManager: the document of a PSI file and back. PSI is made
// again from the document's text when it has changed, so there is nothing to commit.
package com.intellij.psi;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class PsiDocumentManager {
  private final Project myProject;

  public PsiDocumentManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull PsiDocumentManager getInstance(@NotNull Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public @Nullable Document getDocument(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile == null ? null : FileDocumentManager.getInstance().getDocument(virtualFile);
  }

  public @Nullable PsiFile getPsiFile(@NotNull Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(myProject).findFile(file);
  }

  /**
   * Does nothing here, unlike the platform, which reparses changed documents into PSI.
   */
  public void commitAllDocuments() {
  }

  /** Makes the PSI of the document's file from its text; the stand-in makes it again when the text is read. */
  public void commitDocument(@NotNull Document document) {
  }
}
