// Stand-in for the IDE platform's AllIcons: only what this project calls. Blank 16x16 placeholders.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public final class AllIcons {
  public static final class Debugger {
    public static final Icon SpecialVar = EmptyIcon.create(16);
    public static final Icon Db_array = EmptyIcon.create(16);
    public static final Icon WatchLastReturnValue = EmptyIcon.create(16);
  }

  public static final class Nodes {
    public static final Icon C_protected = EmptyIcon.create(16);
  }

  public static final class Actions {
    public static final Icon Lightning = EmptyIcon.create(16);
    public static final Icon Refresh = EmptyIcon.create(16);
  }

  public static final class General {
    public static final Icon Error = EmptyIcon.create(16);
    public static final Icon Warning = EmptyIcon.create(16);
    public static final Icon ArrowUp = EmptyIcon.create(16);
    public static final Icon ArrowDown = EmptyIcon.create(16);
  }

  public static final class Ide {
    public static final Icon External_link_arrow = EmptyIcon.create(16);
  }
}
