// Stand-in for the IDE platform's XStackFrame: only what this project calls.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

public abstract class XStackFrame extends XValueContainer {
  public XDebuggerEvaluator getEvaluator() { return null; }

  public XSourcePosition getSourcePosition() { return null; }
}
