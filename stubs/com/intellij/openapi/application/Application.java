// Stand-in for the IDE platform's Application: services, the event thread and pooled threads. The
// stand-in has no read-write lock: the host makes edits one at a time.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  boolean isUnitTestMode();

  boolean isDispatchThread();

  void invokeLater(@NotNull Runnable runnable);

  /** Runs [runnable] later on the event thread, unless [expired] holds by then. */
  void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired);

  void assertReadAccessAllowed();

  default void assertWriteAccessAllowed() {
  }

  @NotNull Future<?> executeOnPooledThread(@NotNull Runnable action);

  default void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
    invokeLater(runnable);
  }

  /** Without a read-write lock, the action just runs. */
  default void runWriteAction(@NotNull Runnable action) {
    action.run();
  }
}
