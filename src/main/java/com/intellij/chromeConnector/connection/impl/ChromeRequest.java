package com.intellij.chromeConnector.connection.impl;

import org.chromium.sdk.JavascriptVm;
import org.jetbrains.annotations.NotNull;

/**
 * Work against the tab's VM, queued on a connection and run once it is connected.
 */
public interface ChromeRequest {
  void process(@NotNull JavascriptVm vm);
}
