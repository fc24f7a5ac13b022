// Stand-in for the IDE platform's FlatWelcomeFrame: only what this project calls.
package com.intellij.openapi.wm.impl.welcomeScreen;

public final class FlatWelcomeFrame {
  /** Whether the welcome screen shows its tabbed form. */
  public static boolean USE_TABBED_WELCOME_SCREEN = false;

  private FlatWelcomeFrame() { }
}
