/*
 * Supplies tab providers that attach to the tab whose URL is exactly the requested one. When
 * Chrome is not running yet, the provider writes a temporary HTML page that closes its own window
 * a second after loading, and starts Chrome on that page with a remote debugging port argument.
 * Along with that argument it passes a filter that rejects arguments starting with the same
 * prefix. The factory is a stateless singleton; each provider keeps only its URL and the page URL,
 * and does nothing after attach.
 */
package com.intellij.chromeConnector.connection.impl;

import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.chromium.sdk.wip.WipBrowser;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ExistentTabProviderFactory implements ChromeTabProviderFactory
{
  private static final Logger LOG = Logger.getInstance(ExistentTabProviderFactory.class);
  private static final ExistentTabProviderFactory INSTANCE = new ExistentTabProviderFactory();
  /**
   * Keeps every argument except those beginning with --remote-debugging-port=.
   */
  private static final Condition<String> REMOVE_REMOTE_DEBUGGING_ARG_FILTER = new Condition<String>() {
    @Override
    public boolean value(String s) {
      return !s.startsWith("--remote-debugging-port=");
    }
  };

  private ExistentTabProviderFactory() {
  }

  @NotNull
  public static ExistentTabProviderFactory getInstance() {
    return INSTANCE;
  }

  @Override
  @NotNull
  public ChromeTabProvider newProvider(@NotNull String url) {
    return new ExistentTabProvider(url);
  }

  @NotNull
  private static String createDummyHtmlFile() {
    File dummyFile = null;
    try {
      // The temporary file is deleted when the JVM exits.
      dummyFile = FileUtil.createTempFile("chrome", ".html");
      dummyFile.deleteOnExit();
      FileWriter writer = new FileWriter(dummyFile);
      try {
        // The page closes its own window 1000 ms after it has loaded.
        writer.write("<html>\n" +
                     "<script language='JavaScript'>\n" +
                     "  window.onload = function() {\n" +
                     "    setTimeout(function() {\n" +
                     "      window.close();\n" +
                     "    }, 1000);\n" +
                     "  };\n" +
                     "</script>\n" +
                     "<body>Waiting for connection from " + ApplicationNamesInfo.getInstance().getFullProductName() + "...</body>\n" +
                     "</html>\n");
      }
      finally {
        writer.close();
      }
    }
    catch (IOException e) {
      LOG.error(e);
      // With no file there is no page to open Chrome on, so the cause goes to the caller.
      if (dummyFile == null) {
        throw new RuntimeException(e);
      }
    }

    // The path is made system independent before it is turned into a file URL.
    return VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(dummyFile.getAbsolutePath()));
  }

  private static class ExistentTabProvider implements ChromeTabProvider {
    private final String myUrl;
    private String myDummyHtmlFileUrl;

    public ExistentTabProvider(@NotNull String url) {
      myUrl = url;
    }

    private void launchChrome(int port, boolean chromeIsRunning) {
      // When a browser is already connected nothing is launched, and the page URL stays null.
      if (chromeIsRunning) {
        return;
      }

      myDummyHtmlFileUrl = createDummyHtmlFile();
      LOG.info("Launching Chrome: dummy file created " + myDummyHtmlFileUrl);

      // The port is the one the connection will poll, so the new Chrome listens where the
      // connection waits.
      @NonNls final String[] args = new String[] {"--remote-debugging-port=" + port};
      LOG.info("Launching Chrome: additional args=" + Arrays.toString(args));
      BrowsersConfiguration.launchBrowser(BrowsersConfiguration.BrowserFamily.CHROME, myDummyHtmlFileUrl, true, REMOVE_REMOTE_DEBUGGING_ARG_FILTER, args);
    }

    public void preprocess(int port, boolean chromeIsRunning) {
      launchChrome(port, chromeIsRunning);
    }

    @Override
    public boolean acceptTab(@NotNull WipBrowser.WipTabConnector tab) {
      String tabUrl = tab.getUrl();
      // Exact string match; a tab with a null URL never matches.
      return myUrl.equals(tabUrl);
    }

    @NotNull
    @Override
    public String getTabUrlToSearch() {
      return myUrl;
    }

    /**
     * Nothing is needed after attaching.
     */
    @Override
    public void postProcess(@NotNull ChromeConnectionImpl connection) {
    }
  }
}
