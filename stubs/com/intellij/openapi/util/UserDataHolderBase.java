// Stand-in for the IDE platform's UserDataHolderBase: values kept by key on an object.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
  private final Map<Key<?>, Object> myUserData = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(@NotNull Key<T> key) {
    return (T)myUserData.get(key);
  }

  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    if (value == null) myUserData.remove(key);
    else myUserData.put(key, value);
  }
}
