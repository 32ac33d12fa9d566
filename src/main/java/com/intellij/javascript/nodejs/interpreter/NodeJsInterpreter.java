package com.intellij.javascript.nodejs.interpreter;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * A Node.js that can run the project's scripts.
 */
public interface NodeJsInterpreter {
  /**
   * Why this Node.js can't run, or null when it can.
   */
  @Nls @Nullable String validate(@Nullable Project project);
}
