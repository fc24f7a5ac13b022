/*
 * Creates Chrome connections by choosing a local port. With remote debugging enabled in the Chrome
 * settings only the configured port is tried; otherwise ten ports upward from 7930 are scanned. A
 * port where a WIP browser connects gives a connection to the running Chrome; failing that, the
 * first free port goes to a connection with no browser, whose tab provider is then told Chrome is
 * not running. The static socket helpers are shared with ChromeConnectionImpl, which polls the
 * port with them.
 */
package com.intellij.chromeConnector.connection.impl;

import com.intellij.chromeConnector.connection.ChromeConnection;
import com.intellij.chromeConnector.connection.ChromeConnectionManager;
import com.intellij.execution.ExecutionException;
import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.ide.browsers.WebBrowserSettings;
import com.intellij.ide.browsers.chrome.ChromeSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.chromium.sdk.wip.WipBrowser;
import org.chromium.sdk.wip.WipBrowserFactory;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChromeConnectionManagerImpl extends ChromeConnectionManager {
  private static final Logger LOG = Logger.getInstance("#com.intellij.chromeConnector.connection.impl.ChromeConnectionManagerImpl");
  /**
   * Number of consecutive ports scanned when remote debugging is not set up in the settings.
   */
  private static final int MAX_CONNECTION_ATTEMPTS = 10;

  @NonNls
  public static final String HOST_ADDRESS = "127.0.0.1";

  @Override
  public ChromeConnection createConnection(@NotNull ChromeTabProviderFactory tabProviderFactory) throws ExecutionException {
    WebBrowserSettings settings = BrowsersConfiguration.getInstance().getBrowserSettings(BrowsersConfiguration.BrowserFamily.CHROME);
    // A Chrome path must be configured before any port is tried.
    if (StringUtil.isEmptyOrSpaces(settings.getPath())) {
      throw new ExecutionException("Chrome command line is not specified in Settings | Web Browsers");
    }

    LOG.debug("Creating new connection to Chrome");
    int port;
    int numberOfConnectionAttempts;
    ChromeSettings chromeSettings = (ChromeSettings)settings.getBrowserSpecificSettings();
    // Missing Chrome-specific settings fall back to the default port range.
    if (chromeSettings != null && chromeSettings.isEnableRemoteDebug()) {
      port = chromeSettings.getRemoteShellPort();
      numberOfConnectionAttempts = 1;
    }
    else {
      port = 7930;
      numberOfConnectionAttempts = MAX_CONNECTION_ATTEMPTS;
    }

    int availablePort = -1;
    // Example: 7930 busy but not Chrome, 7931 free, 7932 running Chrome; availablePort becomes
    // 7931, yet the loop goes on and returns a connection to 7932.
    for (int i = 0; i < numberOfConnectionAttempts; i++) {
      final int port_to_try = port + i;
      if (canConnectToSocket(port_to_try)) {
        // Each attempt gets its own logger factory, which the new connection takes over when the
        // browser connects.
        ChromeConnectionLoggerFactory factory = new ChromeConnectionLoggerFactory();
        WipBrowser browser = tryToConnect(port_to_try, factory);
        if (browser != null) {
          LOG.debug("Connecting to running Chrome instance at " + port_to_try);
          return new ChromeConnectionImpl(port_to_try, factory, browser, tabProviderFactory);
        }
      }
      else if (availablePort == -1) {
        availablePort = port_to_try;
      }
    }

    if (availablePort == -1) {
      // The message depends on whether a range was scanned or one configured port was tried.
      throw new ExecutionException(numberOfConnectionAttempts > 1 ? "Cannot find available port to start Chrome debugger" : "Cannot connect to Chrome at " + port);
    }
    // With no browser, the connection's connect() polls this port until Chrome appears.
    return new ChromeConnectionImpl(availablePort, new ChromeConnectionLoggerFactory(), null, tabProviderFactory);
  }

  @Nullable
  /* package */ static WipBrowser tryToConnect(int port, final ChromeConnectionLoggerFactory connectionLoggerFactory) {
    LOG.debug("Trying to connect to " + port);
    InetSocketAddress address = new InetSocketAddress(HOST_ADDRESS, port);
    return WipBrowserFactory.INSTANCE.createBrowser(address, connectionLoggerFactory);
  }

  public static boolean canConnectToSocket(int port) {
    return canConnectToSocket(HOST_ADDRESS, port);
  }

  public static boolean canConnectToSocket(String host, int port) {
    if (host.equals("localhost") || host.equals("127.0.0.1")) {
      try {
        ServerSocket socket = new ServerSocket();
        try {
          socket.bind(new InetSocketAddress(host, port));
        }
        finally {
          try {
            socket.close();
          }
          catch (IOException ignored) {
          }
        }
        // Binding worked, so the port is free and nothing can be connected to.
        return false;
      }
      catch (IOException e) {
        LOG.debug(e);
        // Any failure to bind is taken as the port being in use.
        return true;
      }
    }
    else {
      try {
        // Opening and closing a real connection proves something is listening on a remote host.
        Socket socket = new Socket(host, port);
        socket.close();
        return true;
      }
      catch (IOException e) {
        return false;
      }
    }
  }
}
