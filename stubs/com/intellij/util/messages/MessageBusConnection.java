// Stand-in for the IDE platform's MessageBusConnection: the subscriptions of one subscriber, ended on dispose.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class MessageBusConnection implements Disposable {
  private final MessageBus myBus;
  private final List<Object> myHandlers = new ArrayList<>();

  MessageBusConnection(@NotNull MessageBus bus) {
    myBus = bus;
  }

  public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
    myBus.subscribe(topic.getListenerClass(), handler);
    myHandlers.add(handler);
  }

  @Override
  public void dispose() {
    myHandlers.forEach(myBus::unsubscribe);
    myHandlers.clear();
  }
}
