/*
 * Adapts the call frames of a suspended debug context into the IDE's execution-stack model. The
 * constructor keeps the context's frame list and builds a frame object only for the first entry.
 * computeStackFrames later wraps the requested frames on demand. Each frame's source information
 * is looked up through the suspend context's debug process.
 */
package com.intellij.chromeConnector.debugger.frame;

import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chromium.sdk.CallFrame;
import org.chromium.sdk.DebugContext;

public class ChromeExecutionStack extends XExecutionStack {
  private final ChromeStackFrame topFrame;
  private final ChromeSuspendContext suspendContext;
  /**
   * Kept so that later computeStackFrames calls can wrap any suffix of the stack without going
   * back to the debug context.
   */
  private final List<? extends CallFrame> frames;

  public ChromeExecutionStack(ChromeSuspendContext suspendContext, DebugContext context) {
    super("");

    this.suspendContext = suspendContext;
    frames = context.getCallFrames();
    // A context with no call frames leaves topFrame null, so getTopFrame returns null for it.
    if (frames.isEmpty()) {
      topFrame = null;
    }
    else {
      CallFrame frame = frames.get(0);
      topFrame = new ChromeStackFrame(frame, suspendContext.getDebugProcess().getSourceInfo(frame), suspendContext);
    }
  }

  @Override
  public ChromeStackFrame getTopFrame() {
    return topFrame;
  }

  @Override
  public void computeStackFrames(int firstFrameIndex, XStackFrameContainer container) {
    // An index at or past the end adds no frames, and still tells the container that none follow.
    if (firstFrameIndex >= frames.size()) {
      container.addStackFrames(Collections.<XStackFrame>emptyList(), true);
      return;
    }

    // The capacity is the number of frames from the start index to the end, e.g. 5 frames from
    // index 2 gives 3 (indices 2, 3 and 4).
    List<XStackFrame> result = new ArrayList<XStackFrame>(frames.size() - firstFrameIndex);
    for (int i = firstFrameIndex; i < frames.size(); i++) {
      CallFrame frame = frames.get(i);
      result.add(new ChromeStackFrame(frame, suspendContext.getDebugProcess().getSourceInfo(frame), suspendContext));
    }
    // Every remaining frame goes out in this single batch, so the list is flagged as the last one.
    container.addStackFrames(result, true);
  }
}
