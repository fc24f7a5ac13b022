// Stand-in for the IDE platform's StringUtil: only what this project calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtil {
  private StringUtil() { }

  public static boolean isEmpty(@Nullable String s) { return s == null || s.isEmpty(); }

  public static boolean isJavaIdentifier(@NotNull String s) {
    return !s.isEmpty() && Character.isJavaIdentifierStart(s.charAt(0)) && s.chars().skip(1).allMatch(Character::isJavaIdentifierPart);
  }

  /**
   * Keeps empty lines, even trailing ones; the platform's one-argument splitByLines drops them.
   */
  public static String @NotNull [] splitByLines(@NotNull String s) { return s.split("\\R", -1); }

  public static @NotNull String trimStart(@NotNull String s, @NotNull String prefix) { return s.startsWith(prefix) ? s.substring(prefix.length()) : s; }

  /**
   * Always lowers the first char ("URL" gives "uRL"); the platform keeps names that start with two
   * capitals as they are.
   */
  public static @NotNull String decapitalize(@NotNull String s) { return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1); }

  public static boolean isNotEmpty(@Nullable String s) { return s != null && !s.isEmpty(); }

  /** The non-empty parts of s between the separators. */
  public static @NotNull java.util.List<String> split(@NotNull String s, @NotNull String separator) {
    return java.util.Arrays.stream(s.split(java.util.regex.Pattern.quote(separator))).filter(part -> !part.isEmpty()).toList();
  }

  public static @NotNull String join(@NotNull java.util.Collection<String> strings, @NotNull String separator) { return String.join(separator, strings); }

  public static boolean isEmptyOrSpaces(@Nullable String s) { return s == null || s.isBlank(); }

  /** Compares dotted versions part by part, numbers as numbers: "0.4.2" < "0.5" < "0.5.1". */
  public static int compareVersionNumbers(@Nullable String v1, @Nullable String v2) {
    if (v1 == null || v2 == null) return v1 == null ? (v2 == null ? 0 : -1) : 1;
    String[] p1 = v1.split("[._\\-]");
    String[] p2 = v2.split("[._\\-]");
    for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
      if (i >= p1.length) return -1;
      if (i >= p2.length) return 1;
      boolean n1 = p1[i].matches("\\d+"), n2 = p2[i].matches("\\d+");
      int c = n1 && n2 ? new java.math.BigInteger(p1[i]).compareTo(new java.math.BigInteger(p2[i]))
                       : n1 != n2 ? (n1 ? 1 : -1) : p1[i].compareToIgnoreCase(p2[i]);
      if (c != 0) return c;
    }
    return 0;
  }
}
