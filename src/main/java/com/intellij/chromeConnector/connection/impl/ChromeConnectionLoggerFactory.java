package com.intellij.chromeConnector.connection.impl;

import com.intellij.openapi.diagnostic.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.sdk.wip.WipBrowserFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Logs the traffic of the sockets that the SDK opens for one connection, and closes them on demand.
 */
public class ChromeConnectionLoggerFactory implements WipBrowserFactory.LoggerFactory {
  private static final Logger LOG = Logger.getInstance(ChromeConnectionLoggerFactory.class);
  private final List<Runnable> myClosers = new CopyOnWriteArrayList<>();

  @NotNull
  @Override
  public WipBrowserFactory.ConnectionLogger newConnectionLogger() {
    return new WipBrowserFactory.ConnectionLogger() {
      @Override
      public void setConnectionCloser(@NotNull Runnable closer) {
        myClosers.add(closer);
      }

      @Override
      public void logMessage(boolean incoming, @NotNull String message) {
        LOG.debug((incoming ? "<- " : "-> ") + message);
      }
    };
  }

  /**
   * Closes every socket logged so far.
   */
  public void closeConnections() {
    for (Runnable closer : myClosers) {
      myClosers.remove(closer);
      closer.run();
    }
  }
}
