// Stand-in for the IDE platform's BackgroundTaskUtil: publishes to the application's message bus.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

public final class BackgroundTaskUtil {
  public static <L> L syncPublisher(Topic<L> topic) {
    return ApplicationManager.getApplication().getMessageBus().syncPublisher(topic);
  }
}
