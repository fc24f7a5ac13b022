/*
 * Finds the project's Django module by asking each module, in the module manager's order, for a
 * Django facet.
 */
package com.jetbrains.django.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.django.facet.DjangoFacet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DjangoUtil {
  private DjangoUtil() {
  }

  /**
   * The first module with a Django facet.
   */
  public static @Nullable Module getDjangoModule(@NotNull Project project) {
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      // Only the first match is returned, so with several Django modules the later ones are never
      // seen; null means no module has the facet.
      if (DjangoFacet.getInstance(module) != null) {
        return module;
      }
    }
    return null;
  }
}
