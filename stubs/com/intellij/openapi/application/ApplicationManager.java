// Stand-in for the IDE platform's ApplicationManager: only what this project calls.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static volatile Application ourApplication;

  private ApplicationManager() { }

  public static Application getApplication() { return ourApplication; }

  /** The stand-in host sets the application it created. */
  public static void setApplication(Application application) { ourApplication = application; }
}
