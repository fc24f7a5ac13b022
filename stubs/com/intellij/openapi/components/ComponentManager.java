// Stand-in for the IDE platform's ComponentManager: only what this project calls.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.AreaInstance;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;
import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ComponentManager extends UserDataHolder, Disposable, AreaInstance {
  <T> T getService(@NotNull Class<T> serviceClass);

  <T> @Nullable T getServiceIfCreated(@NotNull Class<T> serviceClass);

  @NotNull MessageBus getMessageBus();

  boolean isDisposed();

  @NotNull CoroutineScope getCoroutineScope();
}
