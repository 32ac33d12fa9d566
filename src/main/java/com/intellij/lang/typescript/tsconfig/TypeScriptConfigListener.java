package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Told of each config file that has changed.
 */
@FunctionalInterface
public interface TypeScriptConfigListener {
  /**
   * Gets the config file that changed, not the files it governs.
   */
  void changed(@NotNull VirtualFile config);
}
