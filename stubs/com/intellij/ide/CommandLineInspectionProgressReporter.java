// Stand-in for the IDE platform's CommandLineInspectionProgressReporter: messages of a headless inspection run.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

public interface CommandLineInspectionProgressReporter {
  /** A message shown when the run's verbosity is at least [minVerboseLevel]. */
  void reportMessage(int minVerboseLevel, @NotNull String message);
}
