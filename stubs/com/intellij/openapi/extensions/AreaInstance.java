// Stand-in for the IDE platform's AreaInstance: only what this project calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public interface AreaInstance {
  @NotNull ExtensionsArea getExtensionArea();
}
