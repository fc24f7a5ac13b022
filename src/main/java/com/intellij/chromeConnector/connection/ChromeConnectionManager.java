/*
 * Abstract source of Chrome debugger connections: callers get the registered implementation from
 * the platform service manager and pass it a factory that decides which tab each connection
 * attaches to.
 */
package com.intellij.chromeConnector.connection;

import com.intellij.chromeConnector.connection.impl.ChromeTabProviderFactory;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.components.ServiceManager;

import org.jetbrains.annotations.NotNull;

public abstract class ChromeConnectionManager {
  public static ChromeConnectionManager getInstance() {
    return ServiceManager.getService(ChromeConnectionManager.class);
  }

  public abstract ChromeConnection createConnection(@NotNull ChromeTabProviderFactory tabProviderFactory)
    throws ExecutionException;
}
