package com.intellij.lang.javascript.config;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * The config of JavaScript or TypeScript code, read from a file such as tsconfig.json or jsconfig.json.
 */
public interface JSConfig {
  /**
   * The file this config was read from; never null.
   */
  @NotNull VirtualFile getConfigFile();
}
