// Stand-in for the IDE platform's ComponentManager: the holder of services.
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;

public interface ComponentManager {
  <T> T getService(@NotNull Class<T> serviceClass);

  boolean isDisposed();
}
