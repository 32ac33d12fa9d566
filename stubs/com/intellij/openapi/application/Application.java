// Stand-in for the IDE platform's Application: services, the event thread and pooled threads.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  boolean isUnitTestMode();

  boolean isDispatchThread();

  void invokeLater(@NotNull Runnable runnable);

  @NotNull Future<?> executeOnPooledThread(@NotNull Runnable action);
}
