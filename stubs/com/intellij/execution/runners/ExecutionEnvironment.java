// Stand-in for the IDE platform's ExecutionEnvironment: the run a process belongs to; nothing reads it here.
package com.intellij.execution.runners;

public final class ExecutionEnvironment {
}
