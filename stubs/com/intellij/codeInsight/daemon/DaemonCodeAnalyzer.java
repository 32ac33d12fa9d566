// Stand-in for the IDE platform's DaemonCodeAnalyzer. The stand-in has no background daemon: the host
// runs the highlighting passes when asked, so a restart only counts the requests to highlight again.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.atomic.AtomicInteger;

@Service(Service.Level.PROJECT)
public final class DaemonCodeAnalyzer {
  private final AtomicInteger myRestartCount = new AtomicInteger();

  public static @NotNull DaemonCodeAnalyzer getInstance(@NotNull Project project) {
    return project.getService(DaemonCodeAnalyzer.class);
  }

  public void restart() {
    myRestartCount.incrementAndGet();
  }

  public void restart(@NotNull PsiFile file) {
    myRestartCount.incrementAndGet();
  }

  public int getRestartCount() {
    return myRestartCount.get();
  }
}
