// Stand-in for the IDE platform's Application: only what this project calls.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;

public interface Application extends ComponentManager {
  boolean isHeadlessEnvironment();

  boolean isUnitTestMode();

  boolean isInternal();

  boolean isDispatchThread();

  void invokeLater(@NotNull Runnable runnable);

  void invokeAndWait(@NotNull Runnable runnable);

  void executeOnPooledThread(@NotNull Runnable runnable);

  void runReadAction(@NotNull Runnable runnable);

  <T> T runReadAction(@NotNull Computable<T> computation);

  void runWriteAction(@NotNull Runnable runnable);

  <T> T runWriteAction(@NotNull Computable<T> computation);

  void assertIsDispatchThread();
}
