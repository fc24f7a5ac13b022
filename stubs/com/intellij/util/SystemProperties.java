// Stand-in for the IDE platform's SystemProperties: only what this project calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SystemProperties {
  private SystemProperties() { }

  public static @Nullable String setProperty(@NotNull String key, @Nullable String value) {
    return value == null ? System.clearProperty(key) : System.setProperty(key, value);
  }

  public static @NotNull String getUserHome() { return System.getProperty("user.home"); }

  public static boolean getBooleanProperty(@NotNull String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int getIntProperty(@NotNull String key, int defaultValue) {
    String value = System.getProperty(key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
