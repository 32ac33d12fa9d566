// Stand-in for the IDE platform's SeverityRegistrar: the severities a project knows.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SeverityRegistrar {
  private static final SeverityRegistrar INSTANCE = new SeverityRegistrar();

  public static @NotNull SeverityRegistrar getSeverityRegistrar(@Nullable Project project) {
    // Same instance for every project, unlike the platform's per-project registrar.
    return INSTANCE;
  }
}
