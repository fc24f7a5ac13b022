// Stand-in for the IDE platform's Key: only what this project calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Key<T> {
  private final String myName;

  public Key(@NotNull String name) { myName = name; }

  public static <T> @NotNull Key<T> create(@NotNull String name) { return new Key<>(name); }

  public @Nullable T get(@Nullable UserDataHolder holder) { return holder == null ? null : holder.getUserData(this); }

  public T get(@Nullable UserDataHolder holder, T defaultValue) {
    T value = get(holder);
    return value == null ? defaultValue : value;
  }

  public boolean isIn(@Nullable UserDataHolder holder) { return get(holder) != null; }

  public void set(@Nullable UserDataHolder holder, @Nullable T value) {
    if (holder != null) holder.putUserData(this, value);
  }

  @Override
  public String toString() { return myName; }
}
