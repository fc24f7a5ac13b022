// Stand-in for the IDE platform's XSourcePositionImpl: only what this project calls.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;

public final class XSourcePositionImpl implements XSourcePosition {
  private final VirtualFile myFile;
  private final int myLine;

  private XSourcePositionImpl(VirtualFile file, int line) {
    myFile = file;
    myLine = line;
  }

  /**
   * Never null here; the platform's create gives null for a null file.
   */
  public static @NotNull XSourcePositionImpl create(@NotNull VirtualFile file, int line) { return new XSourcePositionImpl(file, line); }

  @Override
  public int getLine() { return myLine; }

  @Override
  public @NotNull VirtualFile getFile() { return myFile; }
}
