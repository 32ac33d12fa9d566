// Stand-in for the IDE platform's SimpleModificationTracker: a count its owner increments.
package com.intellij.openapi.util;

import java.util.concurrent.atomic.AtomicLong;

public class SimpleModificationTracker implements ModificationTracker {
  private final AtomicLong myCount = new AtomicLong();

  @Override
  public long getModificationCount() {
    return myCount.get();
  }

  public void incModificationCount() {
    myCount.incrementAndGet();
  }
}
