// Stand-in for the IDE platform's ContainerUtil.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContainerUtil {
  public static <T> @NotNull List<T> emptyList() {
    return List.of();
  }

  public static <T> @NotNull ImmutableList<T> immutableList(@NotNull List<? extends T> list) {
    return new ImmutableList<>(list);
  }

  public static <T> void sort(@NotNull List<T> list, @NotNull Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  public static <T> void addIfNotNull(@NotNull Collection<? super T> result, @Nullable T element) {
    if (element != null) result.add(element);
  }

  public static <T> @NotNull Set<T> newConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }

  public static <T> @NotNull List<T> createLockFreeCopyOnWriteList() {
    return new CopyOnWriteArrayList<>();
  }

  public static <T> @Nullable T getFirstItem(@Nullable Collection<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }
}
