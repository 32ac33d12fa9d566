// Stand-in for the IDE platform's InjectedLanguageManager: code of one language within a file of another. No
// language is injected here, so an element is in its host file and its range is the host's.
package com.intellij.lang.injection;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class InjectedLanguageManager {
  public static @NotNull InjectedLanguageManager getInstance(@NotNull Project project) {
    return project.getService(InjectedLanguageManager.class);
  }

  /** The leaf of injected code at the offset of the host file. */
  public @Nullable PsiElement findInjectedElementAt(@NotNull PsiFile hostFile, int hostDocumentOffset) {
    // Always null in this stub; the platform gives the leaf of injected code at that offset.
    return null;
  }

  /** The range in the host file of a range in the file of the element. */
  public @NotNull TextRange injectedToHost(@NotNull PsiElement injectedContext, @NotNull TextRange injectedTextRange) {
    return injectedTextRange;
  }

  /** The file that holds the element, outside any injection. */
  public @NotNull PsiFile getTopLevelFile(@NotNull PsiElement element) {
    return element.getContainingFile();
  }
}
