// Stand-in for the IDE platform's RunContentExecutor: shows a process's console in the Run tool window; the host's
// console is the standard output, one line per text the process prints.
package com.intellij.execution;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

public class RunContentExecutor {
  private final ProcessHandler myProcess;
  private String myTitle = "Run";

  public RunContentExecutor(@NotNull Project project, @NotNull ProcessHandler process) {
    myProcess = process;
  }

  public RunContentExecutor withTitle(String title) {
    myTitle = title;
    return this;
  }

  /** Shows the console and starts the process. */
  public void run() {
    System.out.println("[" + myTitle + "] console");
    myProcess.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        System.out.print("[" + myTitle + "] " + event.getText());
      }
    });
    myProcess.startNotify();
  }
}
