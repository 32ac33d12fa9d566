// Stand-in for the IDE platform's WslPath: a Windows UNC path into a WSL distribution.
package com.intellij.execution.wsl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WslPath {
  private static final Pattern UNC = Pattern.compile("(?i)[\\\\/]{2}wsl(?:\\$|\\.localhost)[\\\\/]([^\\\\/]+)(.*)");
  private final String myDistributionId;

  private WslPath(String distributionId) {
    myDistributionId = distributionId;
  }

  public static @Nullable WslPath parseWindowsUncPath(@NotNull String path) {
    Matcher m = UNC.matcher(path);
    return m.matches() ? new WslPath(m.group(1)) : null;
  }

  public @NotNull String getDistributionId() {
    return myDistributionId;
  }
}
