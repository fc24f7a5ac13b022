// Stand-in for the IDE platform's XDebugSession: only what this project calls.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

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

  boolean isStopped();
}
