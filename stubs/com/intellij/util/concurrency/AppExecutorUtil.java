// Stand-in for the IDE platform's AppExecutorUtil: executors over the application's daemon thread pool.
package com.intellij.util.concurrency;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppExecutorUtil {
  private static final AtomicInteger ourThreads = new AtomicInteger();

  public static @NotNull ExecutorService getAppExecutorService() {
    return ((ApplicationImpl)ApplicationManager.getApplication()).getPool();
  }

  /** An executor that runs at most maxThreads tasks at a time, in order, on its own daemon threads. */
  public static @NotNull ExecutorService createBoundedApplicationPoolExecutor(@NotNull String name, int maxThreads) {
    // The platform's version instead borrows threads of the shared application pool.
    return Executors.newFixedThreadPool(maxThreads, runnable -> {
      Thread thread = new Thread(runnable, name + " " + ourThreads.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
  }
}
