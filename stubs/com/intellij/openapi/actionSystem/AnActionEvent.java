// Stand-in for the IDE platform's AnActionEvent: an action's invocation in a data context.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class AnActionEvent {
  private final DataContext myDataContext;

  public AnActionEvent(@NotNull DataContext dataContext) {
    myDataContext = dataContext;
  }

  public @NotNull DataContext getDataContext() {
    return myDataContext;
  }

  public Project getProject() {
    return myDataContext.getData(CommonDataKeys.PROJECT);
  }
}
