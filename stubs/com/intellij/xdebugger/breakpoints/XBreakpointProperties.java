// Stand-in for the IDE platform's XBreakpointProperties: only what this project calls (the type).
package com.intellij.xdebugger.breakpoints;

public class XBreakpointProperties { }
