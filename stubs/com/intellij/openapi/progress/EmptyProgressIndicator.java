// Stand-in for the IDE platform's EmptyProgressIndicator: progress that shows nothing.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile boolean myCanceled;

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }

  @Override
  public void cancel() {
    myCanceled = true;
  }
}
