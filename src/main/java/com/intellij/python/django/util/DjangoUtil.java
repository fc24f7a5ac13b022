package com.intellij.python.django.util;

import com.intellij.execution.target.TargetEnvironment;
import com.intellij.openapi.module.Module;
import com.jetbrains.django.facet.DjangoFacet;
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names a module's Django settings in the environment of the processes run for it, unless the run
 * names them itself.
 */
public final class DjangoUtil {
  private static final String DJANGO_SETTINGS_MODULE = "DJANGO_SETTINGS_MODULE";

  private DjangoUtil() {
  }

  public static void addDjangoSettingsToEnv(@NotNull Module module, @NotNull Map<String, String> envs) {
    String settings = getSettingsModule(module);
    if (settings != null) {
      envs.putIfAbsent(DJANGO_SETTINGS_MODULE, settings);
    }
  }

  /**
   * The same for a run on a target: the settings module does not depend on the target.
   */
  public static void addDjangoSettingsToEnv(@NotNull HelpersAwareTargetEnvironmentRequest request, @NotNull Module module,
                                            @NotNull Map<String, Function<TargetEnvironment, String>> envs) {
    String settings = getSettingsModule(module);
    if (settings != null) {
      envs.putIfAbsent(DJANGO_SETTINGS_MODULE, target -> settings);
    }
  }

  private static @Nullable String getSettingsModule(@NotNull Module module) {
    DjangoFacet facet = DjangoFacet.getInstance(module);
    return facet == null || facet.getConfiguration().getSettingsModule().isEmpty() ? null : facet.getConfiguration().getSettingsModule();
  }
}
