// Stand-in for the IDE platform's FileType.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public interface FileType {
  @NotNull String getName();

  @NotNull String getDescription();

  @NotNull String getDefaultExtension();

  Icon getIcon();
}
