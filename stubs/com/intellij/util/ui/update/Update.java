// Stand-in for the IDE platform's Update: a task of a MergingUpdateQueue; equal identities merge.
package com.intellij.util.ui.update;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * Unlike the platform's Update, this one never expires or eats other updates.
 */
public abstract class Update implements Runnable {
  private final Object myIdentity;
  private final int myPriority;

  public Update(@NotNull Object identity) {
    this(identity, 999);
  }

  public Update(@NotNull Object identity, int priority) {
    myIdentity = identity;
    myPriority = priority;
  }

  public int getPriority() {
    return myPriority;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Update update && Objects.equals(myIdentity, update.myIdentity);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myIdentity);
  }
}
