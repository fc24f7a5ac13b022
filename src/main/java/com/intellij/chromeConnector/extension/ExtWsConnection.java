package com.intellij.chromeConnector.extension;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.chromeConnector.debugger.WebKitDebugEventListener;

import java.util.function.Consumer;

import org.chromium.sdk.internal.wip.WipSocket;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.jsonRpc.JsonRpcServer;
import org.jetbrains.io.webSocket.Client;

/**
 * The protocol connection to one tab's debugger through the IDE's Chrome extension. The extension
 * hands on what the tab's debugger sends as "debugger.message" notifications {tabId, message}:
 * replies and events go to the VM; the debug events that the debug process handles itself also go
 * to it, a detach closes the connection, and console messages are printed.
 */
public class ExtWsConnection implements WipSocket {
  public final RemoteDebugger remoteDebugger;
  /**
   * The page the tab is to show while it still shows the preliminary one; the preliminary page's
   * scripts are not the debugged page's.
   */
  public volatile String initialUrl;
  private final ExtBackedChromeConnection myConnection;
  private final WebKitDebugEventListener myDebugEventListener;
  private volatile Consumer<String> myReceiver = message -> { };

  public ExtWsConnection(int tabId, @NotNull Client client, @NotNull JsonRpcServer rpcServer, @NotNull ExtBackedChromeConnection connection,
                         @NotNull WebKitDebugEventListener debugEventListener) {
    remoteDebugger = new RemoteDebugger(client, rpcServer, tabId);
    myConnection = connection;
    myDebugEventListener = debugEventListener;
    rpcServer.addHandler(client, "debugger.message", params -> {
      if (params.get("tabId").getAsInt() == tabId) {
        messageReceived(params.get("message").getAsString());
      }
    }, connection);
  }

  @Override
  public void send(@NotNull String message) {
    remoteDebugger.sendCommand(message);
  }

  @Override
  public void setReceiver(@NotNull Consumer<String> receiver) {
    myReceiver = receiver;
  }

  private void messageReceived(@NotNull String message) {
    myReceiver.accept(message);
    JsonObject json = JsonParser.parseString(message).getAsJsonObject();
    JsonObject params = json.has("params") ? json.getAsJsonObject("params") : new JsonObject();
    String method = json.has("method") ? json.get("method").getAsString() : "";
    switch (method) {
      case "Debugger.scriptParsed" -> {
        if (initialUrl == null) {
          myDebugEventListener.scriptParsed(params.get("scriptId").getAsString(), params.get("url").getAsString(),
                                            params.get("startLine").getAsInt(), params.get("startColumn").getAsInt(),
                                            params.get("endLine").getAsInt(), params.get("endColumn").getAsInt(),
                                            string(params, "sourceMapURL"), string(params, "sourceMapURLFromResponse"));
        }
      }
      case "Debugger.globalObjectCleared", "Runtime.executionContextsCleared" -> myDebugEventListener.globalObjectCleared();
      case "Inspector.detached" -> myConnection.externallyDetached();
      case "Console.messageAdded" -> {
        if (myConnection.consolePrinter != null) {
          myConnection.consolePrinter.print(params.getAsJsonObject("message").get("text").getAsString());
        }
      }
      default -> { }
    }
  }

  @Nullable
  private static String string(@NotNull JsonObject params, @NotNull String name) {
    JsonElement value = params.get(name);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }
}
