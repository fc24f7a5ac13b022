package com.intellij.chromeConnector.connection;

import com.intellij.chromeConnector.debugger.WebKitDebugEventListener;
import com.intellij.chromeConnector.extension.RemoteDebugger;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.debugger.ConsolePrinter;
import com.intellij.util.io.socketConnection.ConnectionStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A debugger connection to one Chrome tab. A connection implements one of the two open methods:
 * one on the remote debugging port opens the URL alone, one through the IDE extension also prints
 * to the debug console.
 */
public interface ChromeConnection {
  default void open(@NotNull String url) {
    open(url, null, null, null);
  }

  default void open(@NotNull String url, @Nullable ConsolePrinter consolePrinter, @Nullable ConsoleView consoleView,
                    @Nullable WebKitDebugEventListener debugEventListener) {
    open(url);
  }

  /**
   * The URL the tab last navigated to.
   */
  String getCurrentUrl();

  @NotNull
  ConnectionStatus getStatus();

  String getStatusText();

  void close();

  /**
   * The extension's debugger of the tab, for a connection through the IDE extension.
   */
  @Nullable
  default RemoteDebugger getRemoteDebugger() {
    return null;
  }
}
