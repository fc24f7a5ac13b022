// Stand-in for the IDE platform's ExtensionsArea: only what this project calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public interface ExtensionsArea {
  <T> @NotNull ExtensionPoint<T> getExtensionPoint(@NotNull String extensionPointName);

  <T> @NotNull ExtensionPoint<T> getExtensionPoint(@NotNull ExtensionPointName<T> extensionPointName);

  boolean hasExtensionPoint(@NotNull String extensionPointName);
}
