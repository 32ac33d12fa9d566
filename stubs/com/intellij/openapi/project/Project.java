// Stand-in for the IDE platform's Project: a folder opened in the IDE, with its own services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Project extends ComponentManager {
  @NotNull String getName();

  @Nullable String getBasePath();

  boolean isOpen();
}
