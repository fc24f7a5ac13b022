package com.intellij.qt.common;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

/** The Qt icons; their images are not in this tree, so each is a blank 16x16 placeholder. */
public final class QTCommonIcons {
  public static final Icon QT = EmptyIcon.create(16);
  public static final Icon Qrc = EmptyIcon.create(16);
}
