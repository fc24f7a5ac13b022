/*
 * Strategy for one connection: prepares Chrome, picks the tab, gives the URL to log, and runs
 * after attach.
 */
package com.intellij.chromeConnector.connection.impl;

import org.chromium.sdk.wip.WipBrowser;
import org.jetbrains.annotations.NotNull;

public interface ChromeTabProvider {
  void preprocess(int port, boolean chromeIsRunning);
  boolean acceptTab(@NotNull WipBrowser.WipTabConnector tab);
  @NotNull
  String getTabUrlToSearch();
  void postProcess(@NotNull ChromeConnectionImpl connection);
}
