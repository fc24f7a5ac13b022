// Stand-in for the IDE platform's ArrayUtil: only what this project calls.
package com.intellij.util;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil() { }

  public static <T> T @NotNull [] mergeArrays(T @NotNull [] a1, T @NotNull [] a2) {
    // Always copies into a new array; the platform returns the other input itself when one is
    // empty.
    T[] result = java.util.Arrays.copyOf(a1, a1.length + a2.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }

  public static Object @NotNull [] toObjectArray(@NotNull Collection<?> collection) { return collection.toArray(); }

  public static String @NotNull [] toStringArray(@NotNull Collection<String> collection) { return collection.toArray(EMPTY_STRING_ARRAY); }
}
