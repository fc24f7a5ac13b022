// Stand-in for the IDE platform's ObjectUtils: only what this project calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectUtils {
  private ObjectUtils() { }

  public static <T> @Nullable T tryCast(@Nullable Object obj, @NotNull Class<T> cls) { return cls.isInstance(obj) ? cls.cast(obj) : null; }

  public static <T, R> @Nullable R doIfNotNull(@Nullable T value, @NotNull java.util.function.Function<? super T, ? extends R> function) {
    return value == null ? null : function.apply(value);
  }

  public static <T> @NotNull T notNull(@Nullable T value, @NotNull T defaultValue) { return value == null ? defaultValue : value; }
}
