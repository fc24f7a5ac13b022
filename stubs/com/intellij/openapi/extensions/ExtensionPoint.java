// Stand-in for the IDE platform's ExtensionPoint: only what this project calls.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter;
import java.util.List;
import java.util.function.BiPredicate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExtensionPoint<T> {
  @NotNull String getName();

  @NotNull List<T> getExtensionList();

  void registerExtension(@NotNull T extension, @Nullable Disposable parentDisposable);

  void unregisterExtension(@NotNull Class<? extends T> extensionClass);

  /**
   * Calls the filter with each extension's implementation class name and adapter; the extensions
   * for which it returns false are unregistered. Returns whether any was unregistered.
   */
  boolean unregisterExtensions(@NotNull BiPredicate<? super String, ? super ExtensionComponentAdapter> extensionClassNameFilter,
                               boolean stopAfterFirstMatch);

  void addExtensionPointListener(@NotNull ExtensionPointListener<T> listener, boolean invokeForLoadedExtensions,
                                 @Nullable Disposable parentDisposable);
}
