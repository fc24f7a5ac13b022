// Stand-in for the IDE platform's Registry: only what this project calls.
// A key's value is what was set through get(key).setValue (which tells the key's listeners), else the system property of that name,
// else the default of its <registryKey key="..." defaultValue="..."/> in plugin.xml, else the
// caller's default.
package com.intellij.openapi.util.registry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Registry {
  private static final ConcurrentHashMap<String, String> ourValues = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, List<RegistryValueListener>> ourListeners = new ConcurrentHashMap<>();

  private Registry() { }

  static @Nullable String rawValue(@NotNull String key) {
    String value = ourValues.get(key);
    if (value == null) value = System.getProperty(key);
    return value != null ? value : com.intellij.idea.PluginXml.get().registryDefault(key);
  }

  static void setRawValue(@NotNull String key, @Nullable String value) {
    if (value == null) ourValues.remove(key); else ourValues.put(key, value);
  }

  static void addListener(@NotNull String key, @NotNull RegistryValueListener listener) {
    ourListeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  static void removeListener(@NotNull String key, @NotNull RegistryValueListener listener) {
    List<RegistryValueListener> listeners = ourListeners.get(key);
    if (listeners != null) listeners.remove(listener);
  }

  static void valueChanged(@NotNull RegistryValue value) {
    for (RegistryValueListener listener : ourListeners.getOrDefault(value.getKey(), List.of())) listener.afterValueChanged(value);
  }

  /**
   * Each call makes a new RegistryValue, where the platform keeps one per key, but values and
   * listeners live in the static maps keyed by name, so every instance for a key sees them.
   */
  public static @NotNull RegistryValue get(@NotNull String key) { return new RegistryValue(key); }

  public static boolean is(@NotNull String key) { return get(key).asBoolean(); }

  public static boolean is(@NotNull String key, boolean defaultValue) {
    String value = rawValue(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int intValue(@NotNull String key) { return get(key).asInteger(); }

  public static int intValue(@NotNull String key, int defaultValue) {
    String value = rawValue(key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static double doubleValue(@NotNull String key) { return get(key).asDouble(); }

  public static @NotNull String stringValue(@NotNull String key) { return get(key).asString(); }
}
