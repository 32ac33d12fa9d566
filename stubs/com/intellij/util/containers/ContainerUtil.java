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

  @SafeVarargs
  public static <T> @NotNull java.util.HashSet<T> newHashSet(T @NotNull ... elements) {
    return new java.util.HashSet<>(java.util.Arrays.asList(elements));
  }

  public static <T, V> @NotNull List<V> mapNotNull(@NotNull Collection<? extends T> collection, @NotNull java.util.function.Function<? super T, ? extends V> mapping) {
    List<V> result = new java.util.ArrayList<>();
    for (T t : collection) addIfNotNull(result, mapping.apply(t));
    return result;
  }

  public static <T> boolean or(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return true;
    return false;
  }
}
