// Stand-in for the IDE platform's FileUtil: only what this project calls.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileUtil {
  private FileUtil() { }

  public static @NotNull File createTempDirectory(@NotNull File dir, @NotNull String prefix, @Nullable String suffix,
                                                  boolean deleteOnExit) throws IOException {
    Files.createDirectories(dir.toPath());
    // The suffix is joined to the prefix ahead of the random part, so the name does not end with
    // the suffix as the platform's does.
    File file = Files.createTempDirectory(dir.toPath(), prefix + (suffix == null ? "" : suffix)).toFile();
    if (deleteOnExit) {
      Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(file)));
    }
    return file;
  }

  public static @NotNull File createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    return Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
  }

  public static boolean delete(@NotNull File file) {
    if (!file.exists()) return false;
    try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    catch (IOException e) {
      return false;
    }
    return !file.exists();
  }

  /** The file's path from the base directory, or null when it is not under it. */
  public static @Nullable String getRelativePath(@NotNull String basePath, @NotNull String filePath, char separator) {
    // A file outside the base gives null here, where the platform returns a path that climbs out
    // with "..".
    java.nio.file.Path base = java.nio.file.Path.of(basePath).normalize(), file = java.nio.file.Path.of(filePath).normalize();
    return file.startsWith(base) ? base.relativize(file).toString().replace(File.separatorChar, separator) : null;
  }

  public static @NotNull String toSystemIndependentName(@NotNull String path) { return path.replace('\\', '/'); }

  public static @NotNull String toSystemDependentName(@NotNull String path) { return path.replace('/', File.separatorChar); }

  public static @NotNull String getNameWithoutExtension(@NotNull String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public static @NotNull String getExtension(@NotNull String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  public static @NotNull File createTempFile(@NotNull String prefix, @Nullable String suffix) throws IOException {
    return File.createTempFile(prefix, suffix);
  }

  public static boolean pathsEqual(@Nullable String path1, @Nullable String path2) {
    return path1 == null || path2 == null ? path1 == path2
                                          : java.io.File.separatorChar == '\\' ? path1.equalsIgnoreCase(path2) : path1.equals(path2);
  }
}
