// Stand-in for the IDE platform's BackgroundableProcessIndicator. The host shows no progress UI.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class BackgroundableProcessIndicator extends EmptyProgressIndicator implements Disposable {
  /**
   * All arguments are dropped; the platform shows the title and texts.
   */
  public BackgroundableProcessIndicator(@Nullable Project project, String title, @Nullable String cancelText, String backgroundText,
                                        boolean canBeCancelled) {
  }

  @Override
  public void dispose() {
  }
}
