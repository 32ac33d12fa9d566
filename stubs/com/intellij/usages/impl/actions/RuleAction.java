// Stand-in for the IDE platform's RuleAction: a usage view toggle of an option.
package com.intellij.usages.impl.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public abstract class RuleAction extends AnAction {
  protected RuleAction(@NotNull String text, @NotNull Icon icon) {
    // Drops the icon, which the platform's action shows.
    super(text);
  }

  protected abstract boolean getOptionValue(@NotNull AnActionEvent e);

  protected abstract void setOptionValue(@NotNull AnActionEvent e, boolean value);

  /** Toggles the option. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    setOptionValue(e, !getOptionValue(e));
  }
}
