// Stand-in for the IDE platform's EnvironmentUtil: only what this project calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnvironmentUtil {
  private EnvironmentUtil() { }

  public static @Nullable String getValue(@NotNull String name) { return System.getenv(name); }

  public static @NotNull java.util.Map<String, String> getEnvironmentMap() { return System.getenv(); }
}
