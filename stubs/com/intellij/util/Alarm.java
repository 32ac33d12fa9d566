// Stand-in for the IDE platform's Alarm: runs requests after a delay on pooled threads, until disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  private static final ScheduledExecutorService ourTimer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "Alarm timer");
    thread.setDaemon(true);
    return thread;
  });

  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private final ThreadToUse myThread;
  private final List<ScheduledFuture<?>> myRequests = new ArrayList<>();
  private volatile boolean myDisposed;

  public Alarm(@NotNull ThreadToUse threadToUse, @NotNull Disposable parentDisposable) {
    myThread = threadToUse;
    Disposer.register(parentDisposable, this);
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  public synchronized void addRequest(@NotNull Runnable request, long delayMillis) {
    if (myDisposed) return;
    myRequests.removeIf(ScheduledFuture::isDone);
    myRequests.add(ourTimer.schedule(() -> {
      if (myDisposed) return;
      if (myThread == ThreadToUse.SWING_THREAD) ApplicationManager.getApplication().invokeLater(request);
      else ApplicationManager.getApplication().executeOnPooledThread(request);
    }, delayMillis, TimeUnit.MILLISECONDS));
  }

  /**
   * Returns nothing here, where the platform's method returns how many requests it cancelled.
   */
  public synchronized void cancelAllRequests() {
    myRequests.forEach(f -> f.cancel(false));
    myRequests.clear();
  }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }
}
