// Stand-in for the IDE platform's ScriptRunnerUtil.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScriptRunnerUtil {
  /** Asks the process to stop and waits for it up to the timeout; then kills it. */
  public static void terminateProcessHandler(@NotNull ProcessHandler handler, long millisTimeout, @Nullable String commandLine) {
    if (handler.isProcessTerminated()) return;
    handler.destroyProcess();
    if (!handler.waitFor(millisTimeout) && handler instanceof OSProcessHandler os) {
      os.getProcess().destroyForcibly();
    }
  }
}
