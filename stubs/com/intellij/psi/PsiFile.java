// Stand-in for the IDE platform's PsiFile: the program structure of one file.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's PsiFile, this one is no PsiFileSystemItem.
 */
public interface PsiFile extends PsiElement {
  @NotNull FileViewProvider getViewProvider();

  /** The file this one is a copy of; the stand-in makes no copies. */
  default @NotNull PsiFile getOriginalFile() {
    return this;
  }

  default VirtualFile getVirtualFile() {
    return getViewProvider().getVirtualFile();
  }

  @Override
  default void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  default Document getFileDocument() {
    return FileDocumentManager.getInstance().getDocument(getVirtualFile());
  }

  default @NotNull String getName() {
    return getViewProvider().getVirtualFile().getName();
  }
}
