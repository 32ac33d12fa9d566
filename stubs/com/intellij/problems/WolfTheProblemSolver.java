// Stand-in for the IDE platform's WolfTheProblemSolver: which files have problems, by the sources that
// reported them.
package com.intellij.problems;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Service(Service.Level.PROJECT)
public final class WolfTheProblemSolver {
  private final Map<VirtualFile, Set<Object>> mySources = new HashMap<>();

  public static @NotNull WolfTheProblemSolver getInstance(@NotNull Project project) {
    return project.getService(WolfTheProblemSolver.class);
  }

  public synchronized void reportProblemsFromExternalSource(@NotNull VirtualFile file, @NotNull Object source) {
    mySources.computeIfAbsent(file, f -> new HashSet<>()).add(source);
  }

  public synchronized void clearProblemsFromExternalSource(@NotNull VirtualFile file, @NotNull Object source) {
    Set<Object> sources = mySources.get(file);
    if (sources != null && sources.remove(source) && sources.isEmpty()) mySources.remove(file);
  }

  /**
   * Counts only external sources, unlike the platform, which also counts problems its own
   * highlighting found.
   */
  public synchronized boolean isProblemFile(@NotNull VirtualFile file) {
    return mySources.containsKey(file);
  }
}
