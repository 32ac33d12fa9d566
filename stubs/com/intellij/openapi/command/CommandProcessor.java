// Stand-in for the IDE platform's CommandProcessor: runs commands, each an undo step with a group id; commands of
// one group merge into one step.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public final class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();
  private volatile Object myGroupId;

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public @Nullable Object getCurrentCommandGroupId() {
    return myGroupId;
  }

  /**
   * Records no undo step, unlike IntelliJ, which makes one per command.
   */
  public synchronized void executeCommand(@Nullable Project project, Runnable command, @Nullable String name, @Nullable Object groupId) {
    Object outer = myGroupId;
    myGroupId = groupId;
    try {
      command.run();
    }
    finally {
      myGroupId = outer;
    }
  }
}
