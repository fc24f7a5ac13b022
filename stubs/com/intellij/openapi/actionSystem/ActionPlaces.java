// Stand-in for the IDE platform's ActionPlaces: only what this project calls.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String MAIN_MENU = "MainMenu";
  public static final String MAIN_TOOLBAR = "MainToolbar";
  public static final String EDITOR_POPUP = "EditorPopup";
  public static final String TOOLBAR = "Toolbar";
  public static final String ACTION_SEARCH = "GoToAction";
  public static final String EDITOR_TOOLBAR = "EditorToolbar";

  private ActionPlaces() { }
}
