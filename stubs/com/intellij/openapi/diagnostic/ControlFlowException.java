// Stand-in for the IDE platform's ControlFlowException: an exception that steers control, not an error.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
