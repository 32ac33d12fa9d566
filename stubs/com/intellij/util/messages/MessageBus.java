// Stand-in for the IDE platform's MessageBus: listeners subscribe to a topic and publishers call them
// all, in subscription order, on the publishing thread.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
  private final Map<Class<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();

  public @NotNull MessageBusConnection connect(@NotNull Disposable parentDisposable) {
    MessageBusConnection connection = connect();
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  public @NotNull MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  void subscribe(@NotNull Class<?> listenerClass, @NotNull Object handler) {
    mySubscribers.computeIfAbsent(listenerClass, c -> new CopyOnWriteArrayList<>()).add(handler);
  }

  void unsubscribe(@NotNull Object handler) {
    mySubscribers.values().forEach(list -> list.remove(handler));
  }

  @SuppressWarnings("unchecked")
  public <L> @NotNull L syncPublisher(@NotNull Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return (L)Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (Object handler : handlers(listenerClass)) {
        // A throwing listener ends delivery here and its exception reaches the publisher, whereas
        // the platform's bus logs it and still calls the remaining listeners.
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    });
  }

  private final List<MessageBus> myChildren = new CopyOnWriteArrayList<>();

  /** Messages published here reach the child's subscribers too, as the application's reach its projects', until disposed. */
  public void addChild(@NotNull MessageBus child, @NotNull Disposable parentDisposable) {
    myChildren.add(child);
    Disposer.register(parentDisposable, () -> myChildren.remove(child));
  }

  private List<Object> handlers(Class<?> listenerClass) {
    List<Object> result = new java.util.ArrayList<>(mySubscribers.getOrDefault(listenerClass, List.of()));
    for (MessageBus child : myChildren) result.addAll(child.handlers(listenerClass));
    return result;
  }
}
