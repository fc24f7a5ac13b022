// Stand-in for the IDE platform's PluginId: only what this project calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class PluginId implements Comparable<PluginId> {
  private final String myIdString;

  private PluginId(String idString) { myIdString = idString; }

  /**
   * Makes a new object on each call, where the platform reuses one per id; equals compares the id
   * strings.
   */
  public static @NotNull PluginId getId(@NotNull String idString) { return new PluginId(idString); }

  public @NotNull String getIdString() { return myIdString; }

  @Override public boolean equals(Object o) { return o instanceof PluginId && ((PluginId)o).myIdString.equals(myIdString); }

  @Override public int hashCode() { return myIdString.hashCode(); }

  @Override public int compareTo(@NotNull PluginId o) { return myIdString.compareTo(o.myIdString); }

  @Override public String toString() { return myIdString; }
}
