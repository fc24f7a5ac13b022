// Stand-in for the IDE platform's XNamedValue: only what this project calls.
package com.intellij.xdebugger.frame;

public abstract class XNamedValue extends XValue {
  protected final String myName;

  protected XNamedValue(String name) { myName = name; }

  public String getName() { return myName; }
}
