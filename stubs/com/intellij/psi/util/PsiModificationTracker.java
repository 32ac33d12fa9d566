// Stand-in for the IDE platform's PsiModificationTracker: PSI changes, which in the stand-in come from edits
// of documents.
package com.intellij.psi.util;

import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public interface PsiModificationTracker extends ModificationTracker {
  ModificationTracker MODIFICATION_COUNT = DocumentImpl.EDITS;

  static @NotNull PsiModificationTracker getInstance(@NotNull Project project) {
    return MODIFICATION_COUNT::getModificationCount;
  }
}
