// Stand-in for the IDE platform's ContainerUtil: only what this project calls.
package com.intellij.util.containers;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainerUtil {
  private ContainerUtil() { }

  /** Values are held strongly here: nothing is dropped under memory pressure. */
  public static <K, V> @NotNull ConcurrentMap<K, V> createConcurrentSoftValueMap() { return new ConcurrentHashMap<>(); }

  public static <T> T getFirstItem(@Nullable Collection<? extends T> items, T defaultResult) {
    return items == null || items.isEmpty() ? defaultResult : items.iterator().next();
  }
}
