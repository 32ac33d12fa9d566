// Stand-in for the IDE platform's IntentionAction: an action offered at a place in the editor.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

public interface IntentionAction {
  @NotNull String getText();

  @NotNull String getFamilyName();
}
