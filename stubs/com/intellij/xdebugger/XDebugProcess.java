// Stand-in for the IDE platform's XDebugProcess: only what this project calls.
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.TextConsole;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public abstract class XDebugProcess {
  private final XDebugSession mySession;
  private ProcessHandler myProcessHandler;

  protected XDebugProcess(XDebugSession session) { mySession = session; }

  public final XDebugSession getSession() { return mySession; }

  public final ProcessHandler getProcessHandler() {
    if (myProcessHandler == null) myProcessHandler = doGetProcessHandler();
    return myProcessHandler;
  }

  /**
   * Null here unless a subclass overrides it; the platform's default returns a new
   * DefaultDebugProcessHandler.
   */
  protected ProcessHandler doGetProcessHandler() { return null; }

  public abstract XDebuggerEditorsProvider getEditorsProvider();

  public XBreakpointHandler<?>[] getBreakpointHandlers() { return new XBreakpointHandler<?>[0]; }

  public XDebuggerEvaluator getEvaluator() { return null; }

  public void sessionInitialized() { }

  /** Whether the session may register the breakpoints with this process now. */
  public boolean checkCanInitBreakpoints() { return true; }

  /** True when the process has the session register the breakpoints itself (initBreakpoints). */
  public boolean initBreakpointsCustomWay() { return false; }

  public XValueMarkerProvider<?, ?> createValueMarkerProvider() { return null; }

  public void startStepInto(XSuspendContext context) { }

  public void resume(XSuspendContext context) { }

  public Promise<Object> stopAsync() { return Promises.resolvedPromise(null); }

  public ExecutionConsole createConsole() { return new TextConsole(getProcessHandler()); }

  public void registerAdditionalActions(DefaultActionGroup leftToolbar, DefaultActionGroup topToolbar, DefaultActionGroup settings) { }
}
