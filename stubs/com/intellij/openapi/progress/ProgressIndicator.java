// Stand-in for the IDE platform's ProgressIndicator: the progress and cancellation of one operation.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  boolean isCanceled();

  void cancel();

  default void checkCanceled() {
    if (isCanceled()) throw new ProcessCanceledException();
  }

  default void setIndeterminate(boolean indeterminate) {
  }

  default void setFraction(double fraction) {
  }
}
