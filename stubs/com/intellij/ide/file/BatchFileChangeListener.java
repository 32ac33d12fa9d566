// Stand-in for the IDE platform's BatchFileChangeListener: told when many files are about to change and when it is over.
package com.intellij.ide.file;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface BatchFileChangeListener {
  Topic<BatchFileChangeListener> TOPIC = new Topic<>(BatchFileChangeListener.class);

  default void batchChangeStarted(Project project, String activityName) {
  }

  default void batchChangeCompleted(Project project) {
  }
}
