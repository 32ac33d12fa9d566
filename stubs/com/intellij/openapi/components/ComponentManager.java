// Stand-in for the IDE platform's ComponentManager: the holder of services.
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ComponentManager {
  <T> @Nullable T getService(@NotNull Class<T> serviceClass);

  boolean isDisposed();
}
