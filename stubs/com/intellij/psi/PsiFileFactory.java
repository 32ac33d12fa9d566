// Stand-in for the IDE platform's PsiFileFactory: the PSI of a text that is in no file on disk.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;

public final class PsiFileFactory {
  private final Project myProject;

  private PsiFileFactory(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull PsiFileFactory getInstance(@NotNull Project project) {
    // New per call here; the platform's is a project service.
    return new PsiFileFactory(project);
  }

  public @NotNull PsiFile createFileFromText(@NotNull Language language, @NotNull CharSequence text) {
    FileViewProvider viewProvider = new FileViewProvider(PsiManager.getInstance(myProject), new LightVirtualFile("dummy", text), text);
    return LanguageParserDefinitions.INSTANCE.forLanguage(language).createFile(viewProvider);
  }
}
