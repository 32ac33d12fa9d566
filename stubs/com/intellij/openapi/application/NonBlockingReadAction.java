// Stand-in for the IDE platform's NonBlockingReadAction: a read computation run on an executor, dropped when
// it expires or when a later one with the same coalescing keys is submitted; its result may finish on the UI thread.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

import java.awt.EventQueue;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The modality state given to finishOnUiThread is ignored here, and the finish runs through the
 * AWT event queue. The platform honours that state, runs the computation in a read action, and
 * restarts it when a write action begins.
 */
public final class NonBlockingReadAction<T> {
  private static final Map<List<Object>, Object> ourLatest = new ConcurrentHashMap<>();
  private final Callable<? extends T> myComputation;
  private List<Object> myKeys;
  private BooleanSupplier myExpired = () -> false;
  private Consumer<? super T> myFinish;

  NonBlockingReadAction(@NotNull Callable<? extends T> computation) {
    myComputation = computation;
  }

  public @NotNull NonBlockingReadAction<T> coalesceBy(Object @NotNull ... keys) {
    myKeys = List.of(keys);
    return this;
  }

  public @NotNull NonBlockingReadAction<T> expireWhen(@NotNull BooleanSupplier expired) {
    myExpired = expired;
    return this;
  }

  public @NotNull NonBlockingReadAction<T> finishOnUiThread(@NotNull ModalityState state, @NotNull Consumer<? super T> finish) {
    myFinish = finish;
    return this;
  }

  public @NotNull Promise<T> submit(@NotNull Executor executor) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    if (myKeys != null) ourLatest.put(myKeys, promise);
    executor.execute(() -> {
      try {
        if (isObsolete(promise)) throw new CancellationException();
        T result = myComputation.call();
        if (myFinish == null) {
          finish(promise, result);
        }
        else {
          EventQueue.invokeLater(() -> {
            if (isObsolete(promise)) promise.setError(new CancellationException());
            else {
              myFinish.accept(result);
              finish(promise, result);
            }
          });
        }
      }
      catch (Throwable e) {
        promise.setError(e);
      }
    });
    return promise;
  }

  private boolean isObsolete(Object promise) {
    return myExpired.getAsBoolean() || myKeys != null && ourLatest.get(myKeys) != promise;
  }

  private void finish(AsyncPromise<T> promise, T result) {
    if (myKeys != null) ourLatest.remove(myKeys, promise);
    promise.setResult(result);
  }
}
