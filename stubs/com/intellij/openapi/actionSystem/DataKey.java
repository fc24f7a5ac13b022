// Stand-in for the IDE platform's DataKey: only what this project calls.
package com.intellij.openapi.actionSystem;

import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataKey<T> {
  private static final ConcurrentHashMap<String, DataKey<?>> ourKeys = new ConcurrentHashMap<>();
  private final String myName;

  private DataKey(@NotNull String name) { myName = name; }

  @SuppressWarnings("unchecked")
  public static <T> @NotNull DataKey<T> create(@NotNull String name) {
    return (DataKey<T>)ourKeys.computeIfAbsent(name, DataKey::new);
  }

  public @NotNull String getName() { return myName; }

  public boolean is(@Nullable String dataId) { return myName.equals(dataId); }

  @SuppressWarnings("unchecked")
  public @Nullable T getData(@NotNull DataContext dataContext) { return (T)dataContext.getData(myName); }

  @Override
  public String toString() { return myName; }
}
