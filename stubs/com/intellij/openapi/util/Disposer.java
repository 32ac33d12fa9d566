// Stand-in for the IDE platform's Disposer: a tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();
  private static final Set<Disposable> ourDisposed = Collections.newSetFromMap(new IdentityHashMap<>());

  public static @NotNull Disposable newDisposable() {
    // an anonymous class, not a lambda, so that each call gives a distinct object
    return new Disposable() {
      @Override
      public void dispose() {
      }
    };
  }

  public static @NotNull CheckedDisposable newCheckedDisposable() {
    return new CheckedDisposable() {
      @Override
      public boolean isDisposed() {
        return Disposer.isDisposed(this);
      }

      @Override
      public void dispose() {
      }
    };
  }

  /** Registers the child unless the parent is disposed; whether it did. */
  public static synchronized boolean tryRegister(@NotNull Disposable parent, @NotNull Disposable child) {
    if (ourDisposed.contains(parent)) return false;
    register(parent, child);
    return true;
  }

  public static synchronized void register(@NotNull Disposable parent, @NotNull Disposable child) {
    if (ourDisposed.contains(parent)) throw new IllegalStateException("Parent is disposed: " + parent);
    ourChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
  }

  public static synchronized boolean isDisposed(@NotNull Disposable disposable) {
    return ourDisposed.contains(disposable);
  }

  public static void dispose(@NotNull Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!ourDisposed.add(disposable)) return;
      children = ourChildren.remove(disposable);
      for (List<Disposable> siblings : ourChildren.values()) siblings.remove(disposable);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) dispose(children.get(i));
    }
    disposable.dispose();
  }
}
