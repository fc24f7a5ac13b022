// Stand-in for the IDE platform's Language: only what this project calls.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

public abstract class Language {
  private final String myID;

  protected Language(@NotNull String id) { myID = id; }

  public @NotNull String getID() { return myID; }
}
