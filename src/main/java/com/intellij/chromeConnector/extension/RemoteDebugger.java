package com.intellij.chromeConnector.extension;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.io.jsonRpc.JsonRpcServer;
import org.jetbrains.io.webSocket.Client;

/**
 * The debugger that the IDE's Chrome extension runs on one tab, told what to do through the IDE's
 * JSON-RPC server: protocol commands for the tab, turning on its console messages, navigating.
 */
public class RemoteDebugger {
  public final Client client;
  private final JsonRpcServer myRpcServer;
  private final int myTabId;

  public RemoteDebugger(@NotNull Client client, @NotNull JsonRpcServer rpcServer, int tabId) {
    this.client = client;
    myRpcServer = rpcServer;
    myTabId = tabId;
  }

  /**
   * Sends a remote debugging protocol message to the tab's debugger.
   */
  public void sendCommand(@NotNull String message) {
    JsonObject params = tabParams();
    params.addProperty("message", message);
    myRpcServer.send(client, "debugger.sendCommand", params);
  }

  /**
   * From now on the extension hands the tab's console messages on.
   */
  public void enableConsole() {
    myRpcServer.send(client, "debugger.enableConsole", tabParams());
  }

  /**
   * Navigates the tab to the URL; activate brings the tab to the front.
   */
  public void navigate(@NotNull String url, boolean activate) {
    JsonObject params = tabParams();
    params.addProperty("url", url);
    params.addProperty("activate", activate);
    myRpcServer.send(client, "debugger.navigate", params);
  }

  int getTabId() {
    return myTabId;
  }

  private JsonObject tabParams() {
    JsonObject params = new JsonObject();
    params.addProperty("tabId", myTabId);
    return params;
  }
}
