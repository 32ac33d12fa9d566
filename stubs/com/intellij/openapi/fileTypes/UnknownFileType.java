// Stand-in for the IDE platform's UnknownFileType: the type of a file no file type claims.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class UnknownFileType implements FileType {
  public static final FileType INSTANCE = new UnknownFileType();

  @Override
  public @NotNull String getName() {
    return "UNKNOWN";
  }

  @Override
  public @NotNull String getDescription() {
    return "Unknown";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "";
  }

  @Override
  public Icon getIcon() {
    return null;
  }
}
