// Stand-in for the IDE platform's ActionUtil: only what this project calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.util.Key;

public final class ActionUtil {
  public static final Key<Boolean> SHOW_TEXT_IN_TOOLBAR = Key.create("SHOW_TEXT_IN_TOOLBAR");

  private ActionUtil() { }
}
