/*
 * Pairs one VM CallFrame with the IDE position found for it and the suspend context it belongs to;
 * getCallFrame hands the VM's frame back for work on it.
 */
package com.intellij.chromeConnector.debugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;

import org.chromium.sdk.CallFrame;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One call frame of a suspended VM, at its position in the IDE's files when one is found.
 */
public class ChromeStackFrame extends XStackFrame {
  private final CallFrame myCallFrame;
  /**
   * Null when the frame's script matches no file in the IDE, and the frame then has no position to
   * navigate to.
   */
  private final XSourcePosition mySourcePosition;
  private final ChromeSuspendContext mySuspendContext;

  public ChromeStackFrame(@NotNull CallFrame callFrame, @Nullable XSourcePosition sourcePosition, @NotNull ChromeSuspendContext suspendContext) {
    myCallFrame = callFrame;
    mySourcePosition = sourcePosition;
    mySuspendContext = suspendContext;
  }

  @NotNull
  public CallFrame getCallFrame() {
    return myCallFrame;
  }

  @Nullable
  @Override
  public XSourcePosition getSourcePosition() {
    return mySourcePosition;
  }
}
