// Stand-in for the IDE platform's AsyncPromise: a promise that its maker sets, over a CompletableFuture.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Only setResult, setError, blockingGet and then exist here; the platform's AsyncPromise also
 * offers onSuccess, onError, onProcessed, getState and cancel.
 */
public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public void setResult(@Nullable T result) {
    myFuture.complete(result);
  }

  public boolean setError(@NotNull Throwable error) {
    return myFuture.completeExceptionally(error);
  }

  @Override
  public @Nullable T blockingGet(int timeout, TimeUnit timeUnit) throws TimeoutException, ExecutionException {
    try {
      return myFuture.get(timeout, timeUnit);
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }

  @Override
  public <R> Promise<R> then(java.util.function.@NotNull Function<? super T, ? extends R> done) {
    AsyncPromise<R> promise = new AsyncPromise<>();
    myFuture.whenComplete((result, error) -> {
      if (error != null) promise.setError(error);
      else promise.setResult(done.apply(result));
    });
    return promise;
  }
}
