// Stand-in for the IDE platform's Project: a folder opened in the IDE, with its own services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Project extends ComponentManager, com.intellij.openapi.util.UserDataHolder {
  @NotNull String getName();

  @Nullable String getBasePath();

  boolean isOpen();

  boolean isDefault();

  boolean isInitialized();

  /** Holds once the project is disposed; for invokeLater. */
  @NotNull Condition<?> getDisposed();

  <T> @Nullable T getUserData(@NotNull Key<T> key);

  <T> void putUserData(@NotNull Key<T> key, @Nullable T value);
}
