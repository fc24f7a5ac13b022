// Stand-in for the IDE platform's TextRange: only what this project calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class TextRange {
  private final int myStartOffset;
  private final int myEndOffset;

  public TextRange(int startOffset, int endOffset) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public int getStartOffset() { return myStartOffset; }

  public int getEndOffset() { return myEndOffset; }

  public @NotNull String substring(@NotNull String text) { return text.substring(myStartOffset, myEndOffset); }
}
