// Stand-in for the IDE platform's MessageBusConnection: only what this project calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends SimpleMessageBusConnection, Disposable {
  @Override
  default void dispose() { disconnect(); }
}
