// Stand-in for the IDE platform's Ref: a mutable holder of one value.
package com.intellij.openapi.util;

public final class Ref<T> {
  private volatile T myValue;

  public static <T> Ref<T> create() {
    return new Ref<>();
  }

  public T get() {
    return myValue;
  }

  public void set(T value) {
    myValue = value;
  }
}
