// Stand-in for the IDE platform's ConnectionStatus: only what this project calls.
package com.intellij.util.io.socketConnection;

import org.jetbrains.annotations.NotNull;

public enum ConnectionStatus {
  NOT_CONNECTED("Not connected"),
  WAITING_FOR_CONNECTION("Waiting for connection"),
  CONNECTED("Connected"),
  DISCONNECTED("Disconnected"),
  CONNECTION_FAILED("Connection failed");

  private final String myStatusText;

  ConnectionStatus(String statusText) { myStatusText = statusText; }

  public @NotNull String getStatusText() { return myStatusText; }
}
