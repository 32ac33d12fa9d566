// Stand-in for the IDE platform's SyntaxHighlighterFactory: the syntax highlighter plugin.xml registers for a
// language (lang.syntaxHighlighterFactory), or for the language it is based on.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.serviceContainer.ExtensionBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SyntaxHighlighterFactory {
  public abstract @NotNull SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile);

  public static @Nullable SyntaxHighlighter getSyntaxHighlighter(@NotNull Language language, @Nullable Project project, @Nullable VirtualFile file) {
    ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      for (ExtensionBean bean : application.getPluginXml().getExtensions()) {
        if (bean.getExtensionPoint().equals("com.intellij.lang.syntaxHighlighterFactory") && l.getID().equals(bean.getAttributes().get("language"))) {
          return ((SyntaxHighlighterFactory)application.getExtension(bean)).getSyntaxHighlighter(project, file);
        }
      }
    }
    return null;
  }
}
