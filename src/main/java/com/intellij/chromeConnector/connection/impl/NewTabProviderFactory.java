/*
 * Opens Chrome on a temporary placeholder HTML page, picks out the tab showing that page as the
 * one to debug, and then sends that tab to the real URL. A provider made by newProvider writes the
 * placeholder file when it is constructed. preprocess launches Chrome on the file, acceptTab
 * matches tabs against it, and postProcess queues a request on the connection that opens the
 * target URL. The launch arguments depend on whether Chrome is already running and on the Chrome
 * remote-debug setting.
 */
package com.intellij.chromeConnector.connection.impl;

import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.ide.browsers.WebBrowserSettings;
import com.intellij.ide.browsers.chrome.ChromeSettings;
import com.intellij.javascript.debugger.impl.JsFileUtil;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.wip.WipBrowser;
import org.jetbrains.annotations.NotNull;

public class NewTabProviderFactory implements ChromeTabProviderFactory {
  private static final Logger LOG = Logger.getInstance(NewTabProviderFactory.class);

  private static final NewTabProviderFactory INSTANCE = new NewTabProviderFactory();

  private NewTabProviderFactory() {
  }

  @NotNull
  public static NewTabProviderFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Keeps every built-in Chrome argument except one that sets a remote debugging port; it is used
   * only when Chrome is already running.
   */
  private static final Condition<String> REMOVE_REMOTE_DEBUGGING_ARG_FILTER = new Condition<String>() {
    @Override
    public boolean value(String s) {
      return ! s.startsWith("--remote-debugging-port=");
    }
  };

  @NotNull
  @Override
  public ChromeTabProvider newProvider(@NotNull String url) {
    return new NewTabProvider(url);
  }

  /**
   * myUrl is the page the user asked for. myDummyHtmlFileUrl is the placeholder page, used only to
   * recognize the new tab, and getTabUrlToSearch reports it.
   */
  private static class NewTabProvider implements ChromeTabProvider {
    private final String myUrl;
    private final String myDummyHtmlFileUrl;

    public NewTabProvider(@NotNull String url) {
      myUrl = url;
      // The file is written once per provider and createTempFile gives it a fresh name, so tabs
      // opened for different providers don't match each other's placeholder.
      myDummyHtmlFileUrl = createDummyHtmlFile();
    }

    @Override
    public void preprocess(int port, boolean isRunning) {
      launchChrome(port, isRunning, myDummyHtmlFileUrl);
    }

    @Override
    public boolean acceptTab(@NotNull WipBrowser.WipTabConnector tabConnector) {
      final String url = JsFileUtil.convertToIdeaUrl(tabConnector.getUrl());
      LOG.debug("tab url: " + url);
      // On macOS only the file names are compared, so a tab URL that differs from the placeholder
      // in its directory part still matches; elsewhere the whole paths must be equal as
      // FileUtil.pathsEqual judges them.
      if (SystemInfo.isMac) {
        return PathUtil.getFileName(myDummyHtmlFileUrl).equals(PathUtil.getFileName(url));
      }
      else {
        return FileUtil.pathsEqual(url, myDummyHtmlFileUrl);
      }
    }

    @NotNull
    @Override
    public String getTabUrlToSearch() {
      return myDummyHtmlFileUrl;
    }

    @Override
    public void postProcess(@NotNull final ChromeConnectionImpl connection) {
      // The navigation is queued on the connection rather than sent directly, so it runs in order
      // with the connection's other requests against its JavascriptVm.
      connection.queueRequest(new ChromeRequest() {
        @Override
        public void process(@NotNull JavascriptVm vm) {
          ChromeProtocolUtil.sendOpenUrlCommand(vm, JsFileUtil.convertToBrowserUrl(myUrl));
        }
      });
    }
  }

  @NotNull
  private static String createDummyHtmlFile() {
    File file = null;
    try {
      // deleteOnExit removes the file when the JVM exits. If writing fails after the file exists,
      // the error is logged and the URL of that file is still returned.
      file = FileUtil.createTempFile("chrome", ".html");
      file.deleteOnExit();
      FileWriter fileWriter = new FileWriter(file);
      try {
        fileWriter.write("<html><body>Waiting for connection from " + ApplicationNamesInfo.getInstance().getFullProductName()
                         + "...</body></html>");
      }
      finally {
        fileWriter.close();
      }
    }
    catch (IOException e) {
      LOG.error(e);
      // With no file there is no page to open Chrome on, so the cause goes to the caller.
      if (file == null) {
        throw new RuntimeException(e);
      }
    }
    // The path is made system independent before it becomes a URL, so Windows backslashes turn
    // into forward slashes.
    String url = VfsUtil.pathToUrl(FileUtil.toSystemIndependentName(file.getAbsolutePath()));
    assert url != null;
    return url;
  }

  private static void launchChrome(int port, boolean isRunning, @NotNull String dummyHtmlFileUrl) {
    final WebBrowserSettings settings =
      BrowsersConfiguration.getInstance().getBrowserSettings(BrowsersConfiguration.BrowserFamily.CHROME);
    ChromeSettings chromeSettings = (ChromeSettings) settings.getBrowserSpecificSettings();

    String[] additionalParams = ArrayUtil.EMPTY_STRING_ARRAY;
    // The port argument is added only for a fresh launch whose Chrome settings don't enable remote
    // debugging. For example, port 9222, not running and no Chrome settings gives
    // ["--remote-debugging-port=9222"], while an already running Chrome always gets no extra
    // arguments.
    if (!isRunning && (chromeSettings == null || !chromeSettings.isEnableRemoteDebug())) {
      additionalParams = new String[]{"--remote-debugging-port=" + port};
    }

    // The placeholder is launched in its browser URL form, while acceptTab compares tabs in the
    // IDE form of the URL.
    dummyHtmlFileUrl = JsFileUtil.convertToBrowserUrl(dummyHtmlFileUrl);
    LOG.debug("Launching Chrome: " + (isRunning ? "[already running] " : "") + "additional args=" + Arrays.toString(additionalParams));
    Condition<String> builtinParamsPredicate;
    if (isRunning) {
      // Chrome is already running, so the remote debugging port argument is dropped from the built-in ones
      builtinParamsPredicate = REMOVE_REMOTE_DEBUGGING_ARG_FILTER;
    }
    else {
      builtinParamsPredicate = Conditions.alwaysTrue();
    }

    BrowsersConfiguration.launchBrowser(BrowsersConfiguration.BrowserFamily.CHROME, dummyHtmlFileUrl, !isRunning, builtinParamsPredicate,
                                        additionalParams);
  }
}
