// Stand-in for the IDE platform's ArrayUtil: only what this project calls.
package com.intellij.util;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;

public final class ArrayUtil {
  public static Object @NotNull [] toObjectArray(@NotNull Collection<?> collection) { return collection.toArray(); }
}
