package com.intellij.javascript.nodejs;

import com.intellij.execution.RunContentExecutor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class NodeCommandLineUtil {
  /**
   * Shows the process's console in the Run tool window and starts reading its output.
   */
  public static void showConsole(@NotNull ProcessHandler processHandler, @NotNull String id, @NotNull Project project,
                                 @NotNull List<Filter> filters, @NotNull String title) {
    // run() both opens the tab and starts the handler, so callers must not start the handler
    // themselves.
    new RunContentExecutor(project, processHandler).withTitle(title).run();
  }
}
