// Stand-in for the IDE platform's XValueMarkerProvider: only what this project calls (the type).
package com.intellij.xdebugger.frame;

public abstract class XValueMarkerProvider<V, M> { }
