// Stand-in for the IDE platform's ProcessHandler: a running process and the listeners of its output.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;

public abstract class ProcessHandler {
  public abstract void addProcessListener(@NotNull ProcessListener listener);

  public abstract void startNotify();

  public abstract boolean isProcessTerminated();

  public abstract void destroyProcess();

  /** Waits for the process to end; whether it ended in time. */
  public abstract boolean waitFor(long timeoutInMilliseconds);

  public abstract @Nullable OutputStream getProcessInput();

  /** Waits for the process to end and its listeners to be told. */
  public abstract boolean waitFor();

  /** Tells the listeners of text the process did not print, such as a status line. */
  public abstract void notifyTextAvailable(@NotNull String text, @NotNull com.intellij.openapi.util.Key<?> outputType);
}
