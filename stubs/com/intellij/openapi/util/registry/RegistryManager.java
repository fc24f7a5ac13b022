// Stand-in for the IDE platform's RegistryManager: only what this project calls. Reads the Registry.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public final class RegistryManager {
  private static final RegistryManager ourInstance = new RegistryManager();

  public static @NotNull RegistryManager getInstance() { return ourInstance; }

  public boolean is(@NotNull String key) { return Registry.is(key); }
}
