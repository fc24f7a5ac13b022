/*
 * Loads two raster icons through the platform IconManager when the class initializes and exposes
 * them as constants. The private loader checks its path argument and its result, and sends a null
 * on either side to reportNull, which builds a message and throws.
 */
package com.intellij.python.pyright.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PythonPyrightIcons {
  public static final @NotNull Icon Basedpyright = load("icons/basedpyright.png", 0, 2);
  public static final @NotNull Icon Pyright = load("icons/pyright.png", 0, 2);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    if (path == null) {
      PythonPyrightIcons.reportNull(0);
    }
    // The path is looked up by this class's class loader, so it must name a resource visible to
    // that loader.
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, PythonPyrightIcons.class.getClassLoader(), cacheKey, flags);
    if (icon == null) {
      PythonPyrightIcons.reportNull(1);
    }
    return icon;
  }

  // Throws for a null @NotNull argument (0) or a null @NotNull return value (1).
  private static void reportNull(int index) {
    String format;
    int argCount;
    // In every switch, index 1 picks the return-value case and any other index falls to default,
    // so index 0 builds "Argument for @NotNull parameter 'path' of
    // com/intellij/python/pyright/icons/PythonPyrightIcons.load must not be null" from three
    // arguments.
    switch (index) {
      default: {
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      }
      case 1: {
        format = "@NotNull method %s.%s must not return null";
      }
    }
    switch (index) {
      default: {
        argCount = 3;
        break;
      }
      case 1: {
        argCount = 2;
      }
    }
    // The array is sized to fit the chosen format: two arguments for index 1 and three otherwise.
    Object[] args = new Object[argCount];
    switch (index) {
      default: {
        args[0] = "path";
        break;
      }
      case 1: {
        args[0] = "com/intellij/python/pyright/icons/PythonPyrightIcons";
      }
    }
    switch (index) {
      default: {
        args[1] = "com/intellij/python/pyright/icons/PythonPyrightIcons";
        break;
      }
      case 1: {
        args[1] = "load";
      }
    }
    switch (index) {
      default: {
        args[2] = "load";
        break;
      }
      case 1: {
        break;
      }
    }
    String message = String.format(format, args);
    RuntimeException exception;
    // Index 1 throws IllegalStateException, and any other index throws IllegalArgumentException.
    switch (index) {
      default: {
        exception = new IllegalArgumentException(message);
        break;
      }
      case 1: {
        exception = new IllegalStateException(message);
      }
    }
    throw exception;
  }
}
