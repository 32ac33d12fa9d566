// Stand-in for the IDE platform's CommandLineInspectionProjectConfigurator: prepares the machine and a project
// before a headless inspection run.
package com.intellij.ide;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.function.Predicate;

public interface CommandLineInspectionProjectConfigurator {
  ExtensionPointName<CommandLineInspectionProjectConfigurator> EP_NAME =
    ExtensionPointName.create("com.intellij.commandLineInspectionProjectConfigurator");

  @NotNull String getName();

  @NotNull String getDescription();

  default void configureEnvironment(@NotNull ConfiguratorContext context) {
  }

  default void configureProject(@NotNull Project project, @NotNull ConfiguratorContext context) {
  }

  interface ConfiguratorContext {
    @NotNull ProgressIndicator getProgressIndicator();

    @NotNull CommandLineInspectionProgressReporter getLogger();

    /** The files the run takes in. */
    @NotNull Predicate<VirtualFile> getVirtualFilesFilter();
  }
}
