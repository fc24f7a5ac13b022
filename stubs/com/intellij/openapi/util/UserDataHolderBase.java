// Stand-in for the IDE platform's UserDataHolderBase: only what this project calls.
package com.intellij.openapi.util;

import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserDataHolderBase implements UserDataHolderEx {
  private final ConcurrentHashMap<Key<?>, Object> myUserData = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  @Override
  public <T> @Nullable T getUserData(@NotNull Key<T> key) { return (T)myUserData.get(key); }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    if (value == null) myUserData.remove(key); else myUserData.put(key, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> @NotNull T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
    return (T)myUserData.computeIfAbsent(key, k -> value);
  }

  @Override
  public <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue) {
    synchronized (myUserData) {
      if (getUserData(key) != oldValue) return false;
      putUserData(key, newValue);
      return true;
    }
  }
}
