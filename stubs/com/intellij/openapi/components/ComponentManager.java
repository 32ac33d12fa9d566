// Stand-in for the IDE platform's ComponentManager: the holder of services and of a message bus.
package com.intellij.openapi.components;

import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.NotNull;

public interface ComponentManager {
  <T> T getService(@NotNull Class<T> serviceClass);

  boolean isDisposed();

  @NotNull MessageBus getMessageBus();
}
