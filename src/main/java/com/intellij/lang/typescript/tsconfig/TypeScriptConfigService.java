package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Set;

/**
 * The tsconfig.json (or other config) that governs each file of a project, and the files each file can see
 * through it.
 */
public interface TypeScriptConfigService {
  /** Whether code in [scope] can see [referenced]: the same file, a file of its config's graph, or a library. */
  boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile referenced);

  /**
   * The files [scope] can see, in the form of a condition; see isAccessible.
   */
  @NotNull Condition<VirtualFile> getAccessScope(@NotNull VirtualFile scope);

  /** The ids of the files [scope] can see. */
  @NotNull IntPredicate getFilterId(@NotNull VirtualFile scope);

  @NotNull Condition<VirtualFile> getIsInGraphCondition(@NotNull VirtualFile scope);

  /** The nearest config whose graph holds the file. */
  @Nullable TypeScriptConfig getPreferableConfig(@Nullable VirtualFile scopeFile);

  boolean configGraphIncludesFile(@NotNull VirtualFile file, @NotNull TypeScriptConfig tsConfig);

  /** The preferable tsconfig, else the nearest jsconfig.json that includes the file. */
  @Nullable TypeScriptConfig getPreferableJSConfig(@NotNull VirtualFile scopeFile);

  /**
   * Null for a null file or one that holds no config.
   */
  @Nullable TypeScriptConfig parseConfigFile(@Nullable VirtualFile file);

  /** Counts the changes of config files. */
  @NotNull ModificationTracker getTracker();

  boolean isImplicitIncludedNodeModulesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile topDirectory);

  /** The files of the graph built for the file. */
  @NotNull Set<VirtualFile> getIncludedFiles(@NotNull VirtualFile file);

  @Nullable TypeScriptConfig getPreferableOrParentConfig(@Nullable VirtualFile scopeFile);

  /** The nearest config whose own files or include patterns take the file in. */
  @Nullable TypeScriptConfig getDirectIncludePreferableConfig(@Nullable VirtualFile scopeFile);

  /** The configs at the top of the project's content roots. */
  @NotNull List<VirtualFile> getRootConfigFiles();

  @NotNull GlobalSearchScope createConfigScope(@NotNull TypeScriptConfig config);

  /**
   * The listener stays registered until [parent] is disposed.
   */
  void addConfigListener(@NotNull TypeScriptConfigListener listener, @NotNull Disposable parent);

  final class Provider {
    /**
     * One instance per project, from the project's services.
     */
    public static @NotNull TypeScriptConfigService get(@NotNull Project project) {
      return project.getService(TypeScriptConfigService.class);
    }

    public static @Nullable TypeScriptConfig parseConfigFile(@NotNull Project project, @Nullable VirtualFile file) {
      return get(project).parseConfigFile(file);
    }
  }
}
