// Stand-in for the IDE platform's ImmutableList: an unmodifiable copy of a list.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractList;
import java.util.List;

public final class ImmutableList<E> extends AbstractList<E> {
  private final List<E> myList;

  ImmutableList(@NotNull List<? extends E> list) {
    myList = List.copyOf(list);
  }

  @Override
  public E get(int index) {
    return myList.get(index);
  }

  @Override
  public int size() {
    return myList.size();
  }
}
