// Stand-in for the IDE platform's XDebugSession: only what this project calls.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import javax.swing.Icon;

public interface XDebugSession {
  Project getProject();

  XDebugProcess getDebugProcess();

  RunProfile getRunProfile();

  ExecutionEnvironment getExecutionEnvironment();

  XStackFrame getCurrentStackFrame();

  XSuspendContext getSuspendContext();

  /** The debuggee stopped: the context's top frame becomes the current one. */
  void positionReached(XSuspendContext suspendContext);

  void sessionResumed();

  void resume();

  void stop();

  /** Registers the breakpoints with the process, when it can take them, and the later ones too. */
  void initBreakpoints();

  RunContentDescriptor getRunContentDescriptor();

  void reportError(String message);

  /** icon: verified, invalid, or null for not yet known. */
  void updateBreakpointPresentation(XLineBreakpoint<?> breakpoint, Icon icon, String errorMessage);

  boolean isStopped();

  void addSessionListener(XDebugSessionListener listener);
}
