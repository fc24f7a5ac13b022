// Stand-in for the IDE platform's ContainerUtil: only what this project calls.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainerUtil {
  private ContainerUtil() { }

  /** Values are held strongly here: nothing is dropped under memory pressure. */
  public static <K, V> @NotNull ConcurrentMap<K, V> createConcurrentSoftValueMap() { return new ConcurrentHashMap<>(); }

  public static <T, V> @NotNull List<V> map(@NotNull Collection<? extends T> collection, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapping.fun(t));
    return result;
  }

  public static <T, V> @NotNull List<V> map(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(array), mapping);
  }

  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) { return find(iterable, condition) != null; }

  public static <T> @NotNull List<T> filter(@NotNull Collection<? extends T> collection, @NotNull Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : collection) if (condition.value(t)) result.add(t);
    return result;
  }

  public static <T> @Nullable T find(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return t;
    return null;
  }

  /** A stable sort. */
  public static <T> void sort(T @NotNull [] array, @NotNull Comparator<? super T> comparator) { Arrays.sort(array, comparator); }

  public static <T> T getFirstItem(@Nullable Collection<? extends T> items, T defaultResult) {
    return items == null || items.isEmpty() ? defaultResult : items.iterator().next();
  }
}
