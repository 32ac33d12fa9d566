// Stand-in for the IDE platform's FixedHashMap: a map that drops its eldest entry past a size.
package com.intellij.util.containers;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FixedHashMap<K, V> extends LinkedHashMap<K, V> {
  private final int mySize;

  public FixedHashMap(int size) {
    mySize = size;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > mySize;
  }
}
