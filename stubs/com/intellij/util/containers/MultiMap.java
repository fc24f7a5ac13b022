// Stand-in for the IDE platform's MultiMap: only what this project calls.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

public class MultiMap<K, V> {
  private final Map<K, List<V>> myMap = new HashMap<>();

  public @NotNull Collection<V> get(K key) { return myMap.getOrDefault(key, List.of()); }

  public void putValue(K key, V value) { myMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }

  public boolean removeValue(K key, V value) {
    List<V> values = myMap.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) myMap.remove(key);
    return true;
  }
}
