// Stand-in for the IDE platform's BidirectionalMultiMap: only what this project calls.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

public class BidirectionalMultiMap<K, V> {
  private final Map<K, Set<V>> myKeyToValues = new HashMap<>();
  private final Map<V, Set<K>> myValueToKeys = new HashMap<>();

  public boolean put(K key, V value) {
    myValueToKeys.computeIfAbsent(value, v -> new HashSet<>()).add(key);
    return myKeyToValues.computeIfAbsent(key, k -> new HashSet<>()).add(value);
  }

  public @NotNull Set<K> getKeys() { return myKeyToValues.keySet(); }

  public @NotNull Set<V> getValues(K key) { return myKeyToValues.getOrDefault(key, Set.of()); }

  public @NotNull Set<K> getKeys(V value) { return myValueToKeys.getOrDefault(value, Set.of()); }

  public void removeKey(K key) {
    Set<V> values = myKeyToValues.remove(key);
    if (values == null) return;
    for (V value : values) {
      Set<K> keys = myValueToKeys.get(value);
      keys.remove(key);
      if (keys.isEmpty()) myValueToKeys.remove(value);
    }
  }
}
