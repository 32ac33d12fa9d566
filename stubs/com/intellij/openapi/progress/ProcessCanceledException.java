// Stand-in for the IDE platform's ProcessCanceledException: thrown when a running operation is cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    super(cause);
  }
}
