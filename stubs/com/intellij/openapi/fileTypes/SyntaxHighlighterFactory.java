// Stand-in for the IDE platform's SyntaxHighlighterFactory: the syntax highlighter plugin.xml registers for a
// language (lang.syntaxHighlighterFactory), or for the language it is based on.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SyntaxHighlighterFactory {
  public abstract @NotNull SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile);

  public static @Nullable SyntaxHighlighter getSyntaxHighlighter(@NotNull Language language, @Nullable Project project, @Nullable VirtualFile file) {
    SyntaxHighlighterFactory factory = new LanguageExtension<SyntaxHighlighterFactory>("com.intellij.lang.syntaxHighlighterFactory").forLanguage(language);
    return factory == null ? null : factory.getSyntaxHighlighter(project, file);
  }
}
