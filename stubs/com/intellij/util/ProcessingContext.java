// Stand-in for the IDE platform's ProcessingContext: the state one computation passes along to its steps.
package com.intellij.util;

public class ProcessingContext {
}
