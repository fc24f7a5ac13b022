// Stand-in for the IDE platform's LookupElement: only what this project calls. One completion item.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

public abstract class LookupElement {
  public abstract @NotNull String getLookupString();

  @Override
  public String toString() { return getLookupString(); }
}
