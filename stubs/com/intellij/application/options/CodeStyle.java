// Stand-in for the IDE platform's CodeStyle: the code style settings of a project, or the local ones while a task
// runs with them.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;

public final class CodeStyle {
  private static final Map<Project, CodeStyleSettings> ourSettings = new WeakHashMap<>();
  private static final ThreadLocal<CodeStyleSettings> ourLocal = new ThreadLocal<>();

  public static synchronized @NotNull CodeStyleSettings getSettings(@NotNull PsiFile file) {
    CodeStyleSettings local = ourLocal.get();
    return local != null ? local : ourSettings.computeIfAbsent(file.getProject(), p -> new CodeStyleSettings());
  }

  public static void runWithLocalSettings(@NotNull Project project, @NotNull CodeStyleSettings settings, @NotNull Runnable runnable) {
    CodeStyleSettings old = ourLocal.get();
    ourLocal.set(settings);
    try {
      runnable.run();
    }
    finally {
      ourLocal.set(old);
    }
  }
}
