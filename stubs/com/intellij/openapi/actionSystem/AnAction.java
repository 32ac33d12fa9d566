// Stand-in for the IDE platform's AnAction: a command of a menu or toolbar.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public abstract class AnAction {
  private final String myText;

  protected AnAction(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e);
}
