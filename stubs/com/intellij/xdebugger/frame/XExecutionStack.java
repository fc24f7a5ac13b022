// Stand-in for the IDE platform's XExecutionStack: only what this project calls.
package com.intellij.xdebugger.frame;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(@NotNull String displayName) { myDisplayName = displayName; }

  public final @NotNull String getDisplayName() { return myDisplayName; }

  public abstract @Nullable XStackFrame getTopFrame();

  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

  public interface XStackFrameContainer {
    /** last: no more frames will come. */
    void addStackFrames(@NotNull List<? extends XStackFrame> stackFrames, boolean last);
  }
}
