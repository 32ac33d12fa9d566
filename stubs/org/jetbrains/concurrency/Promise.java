// Stand-in for the IDE platform's Promise: a result that comes later.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface Promise<T> {
  /** Waits for the result; an error of the promise is thrown as the ExecutionException's cause. */
  @Nullable T blockingGet(int timeout, TimeUnit timeUnit) throws TimeoutException, ExecutionException;

  /** A promise of what the function makes of the result, once there is one. */
  <R> Promise<R> then(java.util.function.@org.jetbrains.annotations.NotNull Function<? super T, ? extends R> done);
}
