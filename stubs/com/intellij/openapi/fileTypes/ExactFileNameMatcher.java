// Stand-in for the IDE platform's ExactFileNameMatcher: one file name.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public final class ExactFileNameMatcher implements FileNameMatcher {
  private final String myFileName;

  public ExactFileNameMatcher(@NotNull String fileName) {
    myFileName = fileName;
  }

  public @NotNull String getFileName() {
    return myFileName;
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    return myFileName.contentEquals(fileName);
  }
}
