// Stand-in for the IDE platform's PathManager: the IDE's system folder is under the system temp dir.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class PathManager {
  public static @NotNull String getSystemPath() {
    return System.getProperty("java.io.tmpdir") + "/ide-host-system";
  }
}
