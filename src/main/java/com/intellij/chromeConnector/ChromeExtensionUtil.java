/*
 * Static helpers that run the extension registrar's preferences update and build the install
 * guide's file URL.
 */
package com.intellij.chromeConnector;

import com.intellij.openapi.application.PathManager;

public final class ChromeExtensionUtil {
  private ChromeExtensionUtil() {
  }

  public static void removeOldExtensionEntry() {
    ChromeExternalExtensionRegistrar registrar = new ChromeExternalExtensionRegistrar();
    registrar.addOrUpdatePreferences();
  }

  public static String getExtensionInstallHowToFileUrl() {
    // Built by plain concatenation onto the preinstalled plugins path, with no escaping or
    // existence check.
    return "file://" + PathManager.getPreinstalledPluginsPath() + "/JavaScriptDebugger/extensions" + "/HowToInstallGoogleChromeExtension.html";
  }
}
