// Stand-in for the IDE platform's UIUtil.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import java.awt.EventQueue;

public final class UIUtil {
  public static void invokeLaterIfNeeded(@NotNull Runnable runnable) {
    if (EventQueue.isDispatchThread()) runnable.run();
    else EventQueue.invokeLater(runnable);
  }

  /** On the event thread, runs the events queued so far. */
  public static void dispatchAllInvocationEvents() {
    java.awt.EventQueue queue = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue();
    try {
      while (queue.peekEvent() != null) {
        if (queue.getNextEvent() instanceof java.awt.ActiveEvent event) event.dispatch();
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
