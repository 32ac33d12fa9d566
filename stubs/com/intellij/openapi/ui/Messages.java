// Stand-in for the IDE platform's Messages. The host shows no dialogs: an input dialog is answered with its
// initial value when the validator lets it close, else cancelled.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class Messages {
  public static @Nullable String showInputDialog(@Nullable Project project, String message, String title, @Nullable Icon icon,
                                                 @Nullable String initialValue, @Nullable InputValidator validator) {
    return validator == null || validator.canClose(initialValue) ? initialValue : null;
  }
}
