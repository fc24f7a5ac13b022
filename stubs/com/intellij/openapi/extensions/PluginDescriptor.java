// Stand-in for the IDE platform's PluginDescriptor: only what this project calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public interface PluginDescriptor {
  @NotNull PluginId getPluginId();

  String getName();

  String getVersion();

  ClassLoader getPluginClassLoader();
}
