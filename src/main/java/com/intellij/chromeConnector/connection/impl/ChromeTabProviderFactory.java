/*
 * Creates a fresh tab provider for each URL a connection opens.
 */
package com.intellij.chromeConnector.connection.impl;

import org.jetbrains.annotations.NotNull;

public interface ChromeTabProviderFactory {
  @NotNull
  ChromeTabProvider newProvider(@NotNull String url);
}
