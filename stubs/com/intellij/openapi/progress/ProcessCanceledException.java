// Stand-in for the IDE platform's ProcessCanceledException: thrown when a running operation is cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException implements com.intellij.openapi.diagnostic.ControlFlowException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    super(cause);
  }
}
