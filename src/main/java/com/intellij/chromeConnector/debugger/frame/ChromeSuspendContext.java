/*
 * Built by the debug process for each VM suspension. It holds that process and a single
 * ChromeExecutionStack made from the DebugContext.
 */
package com.intellij.chromeConnector.debugger.frame;

import com.intellij.chromeConnector.debugger.V8DebugProcess;
import com.intellij.xdebugger.frame.XSuspendContext;

import org.chromium.sdk.DebugContext;
import org.jetbrains.annotations.NotNull;

/**
 * Where the VM stopped: its one execution stack.
 */
public class ChromeSuspendContext extends XSuspendContext {
  private final V8DebugProcess<?> myDebugProcess;
  private final ChromeExecutionStack myExecutionStack;

  public ChromeSuspendContext(@NotNull V8DebugProcess<?> debugProcess, @NotNull DebugContext context) {
    myDebugProcess = debugProcess;
    // myDebugProcess is assigned first, so a stack that reads getDebugProcess() from this context
    // during construction already gets the process.
    myExecutionStack = new ChromeExecutionStack(this, context);
  }

  @NotNull
  public V8DebugProcess<?> getDebugProcess() {
    return myDebugProcess;
  }

  @Override
  public ChromeStackFrame getTopFrame() {
    // The top frame is whatever the stack built from the DebugContext.
    return myExecutionStack.getTopFrame();
  }

  @NotNull
  @Override
  public ChromeExecutionStack getActiveExecutionStack() {
    return myExecutionStack;
  }
}
