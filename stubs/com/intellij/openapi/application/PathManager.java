// Stand-in for the IDE platform's PathManager: only what this project calls.
// The configuration directory is the system property idea.config.path, else
// ~/.config/ide-stand-in; the system directory is idea.system.path, else ~/.cache/ide-stand-in.
package com.intellij.openapi.application;

import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;

public final class PathManager {
  private PathManager() { }

  public static @NotNull String getConfigPath() {
    String path = System.getProperty("idea.config.path");
    return path != null ? path : Path.of(System.getProperty("user.home"), ".config", "ide-stand-in").toString();
  }

  public static @NotNull Path getConfigDir() { return Path.of(getConfigPath()); }

  public static @NotNull Path getOriginalConfigDir() { return getConfigDir(); }

  public static @NotNull String getSystemPath() {
    String path = System.getProperty("idea.system.path");
    return path != null ? path : Path.of(System.getProperty("user.home"), ".cache", "ide-stand-in").toString();
  }

  public static @NotNull Path getSystemDir() { return Path.of(getSystemPath()); }

  public static @NotNull String getLogPath() { return Path.of(getSystemPath(), "log").toString(); }

  public static @NotNull Path getLogDir() { return Path.of(getLogPath()); }

  public static @NotNull String getTempPath() { return Path.of(getSystemPath(), "tmp").toString(); }

  public static @NotNull String getPluginsPath() { return Path.of(getConfigPath(), "plugins").toString(); }

  /** The plug-ins that come with the IDE: under idea.home.path, else the working directory. */
  public static @NotNull String getPreinstalledPluginsPath() {
    return Path.of(System.getProperty("idea.home.path", System.getProperty("user.dir")), "plugins").toString();
  }
}
