/*
 * Builds the launch parameters for a Python console, letting a registered console-options provider
 * supply its own module, project root, settings and console type. Providers are asked in turn, and
 * the first one that returns parameters takes over. The private helper then resolves the SDK, path
 * mapping, environment and deferred setup-script and working-directory functions, and wraps them
 * in TargetedConsoleParameters. When no provider answers, the superclass builds the parameters for
 * the same module.
 */
package com.intellij.python.pro.sdk;

import com.intellij.execution.target.TargetEnvironment;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.jetbrains.python.console.PyConsoleOptions;
import com.jetbrains.python.console.PyConsoleOptionsProvider;
import com.jetbrains.python.console.PyConsoleParameters;
import com.jetbrains.python.console.PyConsoleType;
import com.jetbrains.python.console.PydevConsoleRunnerFactory;
import com.jetbrains.python.console.PydevConsoleRunnerUtil;
import com.jetbrains.python.remote.PyRemotePathMapper;
import com.jetbrains.python.sdk.legacy.PythonSdkUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FrameworkAwarePythonConsoleRunnerFactory extends PydevConsoleRunnerFactory {
  @Override
  protected @NotNull ConsoleParameters createConsoleParameters(@NotNull Project project, @Nullable Module contextModule) {
    // This module is the one handed to every provider and to the superclass fallback.
    final Module module = PydevConsoleRunnerUtil.getModuleToStartConsole(project, ModuleManager.getInstance(project));
    final var extensionList = PyConsoleOptionsProvider.EP_NAME.getExtensionList();

    // Providers are tried in extension-list order, and the loop returns on the first non-null
    // answer, so later providers are not consulted.
    for (PyConsoleOptionsProvider pyConsoleOptionsProvider : extensionList) {
      final PyConsoleParameters customizedConsoleParameters = pyConsoleOptionsProvider.getConsoleParameters(module);
      if (customizedConsoleParameters != null) {
        return createConsoleParameters(customizedConsoleParameters.getModule(),
                                       customizedConsoleParameters.getProjectRoot(),
                                       customizedConsoleParameters.getConsoleSettings(),
                                       customizedConsoleParameters.getConsoleType(), pyConsoleOptionsProvider);
      }
    }

    // Reached when the extension list is empty or every provider returned null.
    return super.createConsoleParameters(project, module);
  }

  private static @NotNull ConsoleParameters createConsoleParameters(@NotNull Module module,
                                                                    @NotNull String projectRoot,
                                                                    @NotNull PyConsoleOptions.PyConsoleSettings settingsProvider,
                                                                    @NotNull PyConsoleType consoleType,
                                                                    @NotNull PyConsoleOptionsProvider pyConsoleOptionsProvider) {
    // Saving is queued with invokeLater, so it may run after these parameters are built rather
    // than before.
    ApplicationManager.getApplication().invokeLater(() -> FileDocumentManager.getInstance().saveAllDocuments());

    Project project = module.getProject();
    Sdk sdk = null;
    String sdkHome = settingsProvider.getSdkHome();
    // An SDK found at the settings' home path takes precedence; the module's SDK is used when the
    // home is null or no SDK matches it.
    if (sdkHome != null) {
      sdk = PythonSdkUtil.findSdkByPath(sdkHome);
    }
    if (sdk == null) {
      sdk = PythonSdkUtil.findPythonSdk(module);
    }
    // This only fails with assertions enabled; otherwise a null SDK is passed on.
    assert sdk != null : String.format("Python SDK does not exist in home %s nor in module %s",
                                       sdkHome, module);

    PyRemotePathMapper pathMapper = PydevConsoleRunnerUtil.getPathMapper(project, sdk, settingsProvider);

    // Copying keeps the settings' own map untouched by the additions below.
    Map<String, String> envs = new LinkedHashMap<>(settingsProvider.getEnvs());
    @NonNls Map<String, String> environmentVariables = PydevConsoleRunnerUtil.addDefaultEnvironments(sdk, envs);
    // The provider edits the map after the defaults are added, and IPYTHONENABLE is written last,
    // so it overrides any value the provider set.
    pyConsoleOptionsProvider.customizeEnvVariables(module, environmentVariables);
    environmentVariables.put("IPYTHONENABLE",
                             PyConsoleOptions.getInstance(project).isIpythonEnabled()
                             ? "True"
                             : "False");

    // Both functions are evaluated later, once the target environment is known.
    Function<TargetEnvironment, String> setupScriptFunction = Companion.createSetupScriptWithHelpersAndProjectRoot(project, projectRoot, sdk, settingsProvider);

    Function<TargetEnvironment, String> workDirFunction = Companion.getWorkingDirFunction(project, module, pathMapper, settingsProvider);
    return new TargetedConsoleParameters(project, sdk, workDirFunction, environmentVariables, consoleType, settingsProvider,
                                         setupScriptFunction);
  }
}
