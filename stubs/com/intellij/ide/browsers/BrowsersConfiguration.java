// Stand-in for the IDE platform's web browser settings: only what this project calls. Settings
// are kept in memory; a browser starts as a process: its path, its settings' own parameters (those
// that the filter keeps), the given parameters, then the URL.
package com.intellij.ide.browsers;

import com.intellij.ide.browsers.chrome.ChromeSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;

@Service
public final class BrowsersConfiguration {
  private static final Logger LOG = Logger.getInstance(BrowsersConfiguration.class);

  public enum BrowserFamily {
    CHROME("Chrome", "chromium");

    private final String myName;
    private final String myDefaultPath;

    BrowserFamily(String name, String defaultPath) {
      myName = name;
      myDefaultPath = defaultPath;
    }

    public @NotNull String getName() { return myName; }
  }

  private final Map<BrowserFamily, WebBrowserSettings> mySettings = new ConcurrentHashMap<>();

  public static @NotNull BrowsersConfiguration getInstance() {
    return ApplicationManager.getApplication().getService(BrowsersConfiguration.class);
  }

  public @NotNull WebBrowserSettings getBrowserSettings(@NotNull BrowserFamily family) {
    return mySettings.computeIfAbsent(family, f -> new WebBrowserSettings(f.myDefaultPath, new ChromeSettings()));
  }

  public static void launchBrowser(@NotNull BrowserFamily family, @NotNull String url, boolean forceOpenNewInstance,
                                   @NotNull Condition<String> builtinParamsFilter, String @NotNull ... additionalParams) {
    WebBrowserSettings settings = getInstance().getBrowserSettings(family);
    List<String> command = new ArrayList<>(List.of(settings.getPath()));
    BrowserSpecificSettings specific = settings.getBrowserSpecificSettings();
    for (String parameter : specific == null ? List.<String>of() : specific.getParameters()) {
      if (builtinParamsFilter.value(parameter)) command.add(parameter);
    }
    command.addAll(List.of(additionalParams));
    if (!url.isEmpty()) command.add(url);
    try {
      new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }
    catch (IOException e) {
      // A browser that fails to start is only logged here, whereas the platform's browser launcher
      // reports the failure to the user in an error dialog.
      LOG.warn("Cannot start " + command, e);
    }
  }
}
