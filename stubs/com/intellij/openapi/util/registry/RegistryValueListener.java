// Stand-in for the IDE platform's RegistryValueListener: only what this project calls.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public interface RegistryValueListener {
  default void afterValueChanged(@NotNull RegistryValue value) { }
}
