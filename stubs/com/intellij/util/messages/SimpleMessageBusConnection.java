// Stand-in for the IDE platform's SimpleMessageBusConnection: only what this project calls.
package com.intellij.util.messages;

import org.jetbrains.annotations.NotNull;

public interface SimpleMessageBusConnection {
  <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler);

  void disconnect();
}
