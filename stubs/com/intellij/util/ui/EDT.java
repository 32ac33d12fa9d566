// Stand-in for the IDE platform's EDT: the event dispatch thread.
package com.intellij.util.ui;

import java.awt.EventQueue;

public final class EDT {
  public static boolean isCurrentThreadEdt() {
    return EventQueue.isDispatchThread();
  }
}
