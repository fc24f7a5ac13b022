// Stand-in for the IDE platform's XValue and XNamedValue: only what this project calls.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
  public abstract void computePresentation(XValueNode node, XValuePlace place);

  public XValueModifier getModifier() { return null; }

  public String getEvaluationExpression() { return null; }

  public void computeSourcePosition(XNavigatable navigatable) { navigatable.setSourcePosition(null); }

  public void computeTypeSourcePosition(XNavigatable navigatable) { navigatable.setSourcePosition(null); }

  public boolean canNavigateToSource() { return false; }
}
