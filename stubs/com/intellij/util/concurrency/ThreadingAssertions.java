// Stand-in for the IDE platform's ThreadingAssertions: checks of the thread code runs on.
package com.intellij.util.concurrency;

import java.awt.EventQueue;

public final class ThreadingAssertions {
  public static void assertEventDispatchThread() {
    if (!EventQueue.isDispatchThread()) throw new IllegalStateException("Access is allowed from the event dispatch thread only");
  }

  public static void assertBackgroundThread() {
    if (EventQueue.isDispatchThread()) throw new IllegalStateException("Access from the event dispatch thread is not allowed");
  }

  /** The host has no read-write lock, so reading is always allowed. */
  public static void softAssertReadAccess() {
  }
}
