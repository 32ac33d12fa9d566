// Stand-in for the IDE platform's PerformInBackgroundOption: whether a task's progress may go to the background.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
  PerformInBackgroundOption DEAF = new PerformInBackgroundOption() {
  };
}
