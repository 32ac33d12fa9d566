// Stand-in for the IDE platform's JBIterable: an iterable with filters that are applied as it is walked.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.stream.StreamSupport;

public final class JBIterable<E> implements Iterable<E> {
  private final Iterable<E> myItems;

  private JBIterable(Iterable<E> items) {
    myItems = items;
  }

  /**
   * Unlike the platform's JBIterable.from, which gives an empty iterable for null, a null here is
   * kept and fails only when the iterable is walked.
   */
  @SuppressWarnings("unchecked")
  public static <E> @NotNull JBIterable<E> from(@NotNull Iterable<? extends E> items) {
    return new JBIterable<>((Iterable<E>)items);
  }

  @Override
  public @NotNull Iterator<E> iterator() {
    return myItems.iterator();
  }

  public @NotNull JBIterable<E> filter(@NotNull Condition<? super E> condition) {
    return new JBIterable<>(() -> StreamSupport.stream(myItems.spliterator(), false).filter(condition::value).iterator());
  }

  public <T> @NotNull JBIterable<T> filter(@NotNull Class<T> type) {
    return new JBIterable<>(() -> StreamSupport.stream(myItems.spliterator(), false).filter(type::isInstance).map(type::cast).iterator());
  }

  public boolean isEmpty() {
    return !iterator().hasNext();
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }
}
