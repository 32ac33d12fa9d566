// Stand-in for the IDE platform's PooledThreadExecutor: the application's pooled threads.
package org.jetbrains.ide;

import com.intellij.util.concurrency.AppExecutorUtil;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Executor;

public final class PooledThreadExecutor implements Executor {
  public static final PooledThreadExecutor INSTANCE = new PooledThreadExecutor();

  @Override
  public void execute(@NotNull Runnable command) {
    AppExecutorUtil.getAppExecutorService().execute(command);
  }
}
