// Stand-in for the IDE platform's ProcessListener.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's, has no processWillTerminate.
 */
public interface ProcessListener {
  default void startNotified(@NotNull ProcessEvent event) {
  }

  default void processTerminated(@NotNull ProcessEvent event) {
  }

  default void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
  }
}
