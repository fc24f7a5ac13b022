// Stand-in for the IDE platform's MessageBus: only what this project calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;

public interface MessageBus {
  @NotNull MessageBusConnection connect();

  @NotNull MessageBusConnection connect(@NotNull Disposable parentDisposable);

  @NotNull SimpleMessageBusConnection connect(@NotNull CoroutineScope coroutineScope);

  @NotNull SimpleMessageBusConnection simpleConnect();

  <L> L syncPublisher(@NotNull Topic<L> topic);
}
