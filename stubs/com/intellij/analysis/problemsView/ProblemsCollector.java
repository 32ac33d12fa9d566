// Stand-in for the IDE platform's ProblemsCollector: the project's Problems view, the problems its
// providers reported and have not withdrawn.
package com.intellij.analysis.problemsView;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Service(Service.Level.PROJECT)
public final class ProblemsCollector {
  private final Set<FileProblem> myProblems = new LinkedHashSet<>();

  public static @NotNull ProblemsCollector getInstance(@NotNull Project project) {
    return project.getService(ProblemsCollector.class);
  }

  public synchronized void problemAppeared(@NotNull FileProblem problem) {
    myProblems.add(problem);
  }

  public synchronized void problemDisappeared(@NotNull FileProblem problem) {
    myProblems.remove(problem);
  }

  public synchronized @NotNull List<FileProblem> getProblems() {
    return new ArrayList<>(myProblems);
  }
}
