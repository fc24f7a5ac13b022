// Stand-in for the IDE platform's XStackFrame: only what this project calls.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

public abstract class XStackFrame extends XValueContainer {
  public XDebuggerEvaluator getEvaluator() { return null; }

  public XSourcePosition getSourcePosition() { return null; }

  /** Frames equal by this object are one frame across stops; null: none is. */
  public Object getEqualityObject() { return null; }

  public void customizePresentation(ColoredTextContainer component) { }
}
