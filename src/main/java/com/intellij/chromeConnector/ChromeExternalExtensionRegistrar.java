package com.intellij.chromeConnector;

import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.ide.browsers.chrome.ChromeSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the IDE's Chrome extension as an external extension of a Chrome profile: a file
 * "External Extensions/&lt;extension id&gt;.json" in the profile folder tells Chrome to install it
 * from the web store. The folder is the user data directory of the Chrome settings when they use a
 * custom profile, else Chrome's default one.
 */
public class ChromeExternalExtensionRegistrar {
  private static final Logger LOG = Logger.getInstance(ChromeExternalExtensionRegistrar.class);
  static final String EXTENSION_ID = "hmhgeddbohgjknpmjagkdomcpobmllji";
  private static final String PREFERENCES = "{\n  \"external_update_url\": \"https://clients2.google.com/service/update2/crx\"\n}\n";

  /**
   * Writes the extension's preferences, replacing what an older entry held.
   */
  public void addOrUpdatePreferences() {
    Path file = getProfileFolder().resolve("External Extensions").resolve(EXTENSION_ID + ".json");
    try {
      if (!Files.isRegularFile(file) || !PREFERENCES.equals(Files.readString(file))) {
        Files.createDirectories(file.getParent());
        Files.writeString(file, PREFERENCES);
      }
    }
    catch (IOException e) {
      LOG.warn("Cannot register the Chrome extension in " + file, e);
    }
  }

  @NotNull
  private static Path getProfileFolder() {
    ChromeSettings settings = (ChromeSettings)BrowsersConfiguration.getInstance().getBrowserSettings(BrowsersConfiguration.BrowserFamily.CHROME)
      .getBrowserSpecificSettings();
    if (settings != null && settings.isUseCustomProfile() && settings.getUserDataDirectoryPath() != null) {
      return Path.of(settings.getUserDataDirectoryPath());
    }
    String home = System.getProperty("user.home");
    if (SystemInfo.isMac) return Path.of(home, "Library", "Application Support", "Google", "Chrome");
    if (SystemInfo.isWindows) return Path.of(System.getenv("LOCALAPPDATA"), "Google", "Chrome", "User Data");
    return Path.of(home, ".config", "google-chrome");
  }
}
