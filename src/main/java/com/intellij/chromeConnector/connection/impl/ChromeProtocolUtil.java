package com.intellij.chromeConnector.connection.impl;

import java.util.Map;

import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.wip.WipJavascriptVm;
import org.jetbrains.annotations.NotNull;

public final class ChromeProtocolUtil {
  private ChromeProtocolUtil() {
  }

  /**
   * Navigates the VM's tab to the URL (browser form) with the protocol's Page.navigate.
   */
  public static void sendOpenUrlCommand(@NotNull JavascriptVm vm, @NotNull String url) {
    ((WipJavascriptVm)vm).sendCommand("Page.navigate", Map.of("url", url));
  }
}
