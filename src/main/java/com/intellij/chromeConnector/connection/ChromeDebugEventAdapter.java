/*
 * Base for anonymous listeners that react to one kind of VM event, such as a debug process that
 * reacts only to suspension; the other callbacks here have empty bodies.
 */
package com.intellij.chromeConnector.connection;

import org.chromium.sdk.DebugContext;
import org.chromium.sdk.DebugEventListener;
import org.chromium.sdk.Script;
import org.jetbrains.annotations.NotNull;

/**
 * A debug event listener that ignores every event it doesn't override.
 */
public class ChromeDebugEventAdapter implements DebugEventListener {
  @Override
  public void suspended(@NotNull DebugContext context) {
  }

  @Override
  public void resumed() {
  }

  /**
   * A subclass learns of a lost connection only by overriding this.
   */
  @Override
  public void disconnected() {
  }

  @Override
  public void scriptLoaded(@NotNull Script newScript) {
  }

  @Override
  public void scriptCollected(@NotNull Script script) {
  }
}
