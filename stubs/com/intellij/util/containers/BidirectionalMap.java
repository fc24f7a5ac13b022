// Stand-in for the IDE platform's BidirectionalMap: only what this project calls.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class BidirectionalMap<K, V> {
  private final Map<K, V> myKeyToValue = new HashMap<>();

  public V put(K key, V value) { return myKeyToValue.put(key, value); }

  public V remove(K key) { return myKeyToValue.remove(key); }

  /**
   * Scans every entry on each call, where the platform class looks the value up in a reverse
   * value-to-keys map that it keeps in step with put and remove.
   */
  public @Nullable List<K> getKeysByValue(V value) {
    List<K> keys = myKeyToValue.entrySet().stream().filter(e -> e.getValue().equals(value)).map(Map.Entry::getKey).toList();
    return keys.isEmpty() ? null : keys;
  }
}
