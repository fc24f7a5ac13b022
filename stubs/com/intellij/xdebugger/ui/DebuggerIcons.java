// Stand-in for the IDE platform's DebuggerIcons: only what this project calls. Blank placeholders.
package com.intellij.xdebugger.ui;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public interface DebuggerIcons {
  Icon VERIFIED_BREAKPOINT_ICON = new EmptyIcon(12, 12);
  Icon INVALID_BREAKPOINT_ICON = new EmptyIcon(12, 12);
}
