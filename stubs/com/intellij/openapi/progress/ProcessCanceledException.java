// Stand-in for the IDE platform's ProcessCanceledException: thrown when a running operation is cancelled; like the
// platform's, a CancellationException, so that code catching those sees it too.
package com.intellij.openapi.progress;

import java.util.concurrent.CancellationException;

public class ProcessCanceledException extends CancellationException implements com.intellij.openapi.diagnostic.ControlFlowException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    initCause(cause);
  }
}
