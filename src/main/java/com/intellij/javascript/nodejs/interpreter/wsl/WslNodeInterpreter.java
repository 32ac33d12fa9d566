package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import org.jetbrains.annotations.NotNull;

/**
 * A Node.js inside a WSL distribution.
 */
public interface WslNodeInterpreter extends NodeJsInterpreter {
  /**
   * Names the WSL distribution this Node.js runs inside.
   */
  @NotNull String getWslDistributionId();
}
