/*
 * Replays the scripts the VM already holds to a listener as scriptLoaded events. As a
 * ChromeRequest, it runs only once the connection has a VM to give it.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.chromeConnector.connection.impl.ChromeRequest;

import org.chromium.sdk.DebugEventListener;
import org.chromium.sdk.JavascriptVm;
import org.chromium.sdk.Script;
import org.jetbrains.annotations.NotNull;

/**
 * Tells the listener of the scripts that the VM loaded before it listened.
 */
public class LoadScriptsRequest implements ChromeRequest {
  private final DebugEventListener myListener;

  public LoadScriptsRequest(@NotNull DebugEventListener listener) {
    myListener = listener;
  }

  @Override
  public void process(@NotNull JavascriptVm vm) {
    // getScripts answers through a callback, so the events may arrive after process() returns;
    // each listed script gets one scriptLoaded call.
    vm.getScripts(scripts -> {
      for (Script script : scripts) {
        myListener.scriptLoaded(script);
      }
    });
  }
}
