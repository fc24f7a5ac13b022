// Stand-in for the Python plug-in's console runners: only what this project calls. The host's
// Python Console action asks PythonConsoleRunnerFactory (an application service) for a runner;
// the runner starts no interpreter here and prints what it would start.
package com.jetbrains.python.console

import com.intellij.execution.target.TargetEnvironment
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.jetbrains.python.remote.PyRemotePathMapper
import com.jetbrains.python.sdk.PythonEnvUtil
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import java.util.function.Function

class PyConsoleType(val title: String) {
  companion object {
    @JvmField
    val PYTHON: PyConsoleType = PyConsoleType("Python Console")
  }
}

@Service(Service.Level.PROJECT)
class PyConsoleOptions {
  var isIpythonEnabled: Boolean = true
  val pythonConsoleSettings: PyConsoleSettings = PyConsoleSettings()

  class PyConsoleSettings {
    var sdkHome: String? = null
    var envs: Map<String, String> = emptyMap()
    var workingDirectory: String? = null
    var customStartScript: String = ""
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PyConsoleOptions = project.service()
  }
}

class PyConsoleParameters(val module: Module, val projectRoot: String, val consoleSettings: PyConsoleOptions.PyConsoleSettings, val consoleType: PyConsoleType)

/** A framework's console settings (extension Pythonid.pyConsoleOptionsProvider). */
interface PyConsoleOptionsProvider {
  fun getConsoleParameters(module: Module?): PyConsoleParameters?

  fun customizeEnvVariables(module: Module, environmentVariables: MutableMap<String, String>) {}

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyConsoleOptionsProvider> = ExtensionPointName("Pythonid.pyConsoleOptionsProvider")
  }
}

abstract class PythonConsoleRunnerFactory {
  abstract fun createConsoleRunner(project: Project, contextModule: Module?): PydevConsoleRunner

  companion object {
    @JvmStatic
    fun getInstance(): PythonConsoleRunnerFactory = service()
  }
}

/** The console of [parameters]; running it prints the interpreter, folder, environment and setup script. */
class PydevConsoleRunner(val parameters: PydevConsoleRunnerFactory.ConsoleParameters) {
  fun run(requestEditorFocus: Boolean) {
    val target = TargetEnvironment()
    val p = parameters as PydevConsoleRunnerFactory.TargetedConsoleParameters
    println("[console] ${p.consoleType.title}: ${p.sdk?.homePath} in ${p.workingDirFunction?.apply(target)}")
    p.envs.forEach { (name, value) -> println("[console] $name=$value") }
    println("[console] setup: ${p.setupScriptFunction.apply(target)}")
  }
}

open class PydevConsoleRunnerFactory : PythonConsoleRunnerFactory() {
  abstract class ConsoleParameters(
    project: Project, val sdk: Sdk?, val envs: Map<String, String>, val consoleType: PyConsoleType,
    settingsProvider: PyConsoleOptions.PyConsoleSettings,
  )

  class TargetedConsoleParameters(
    project: Project, sdk: Sdk?, val workingDirFunction: Function<TargetEnvironment, String>?, envs: Map<String, String>,
    consoleType: PyConsoleType, settingsProvider: PyConsoleOptions.PyConsoleSettings, val setupScriptFunction: Function<TargetEnvironment, String>,
  ) : ConsoleParameters(project, sdk, envs, consoleType, settingsProvider)

  /** The Python console of the project's console settings, with the module's SDK when they name none. */
  protected open fun createConsoleParameters(project: Project, contextModule: Module?): ConsoleParameters {
    val module = contextModule ?: PydevConsoleRunnerUtil.getModuleToStartConsole(project, ModuleManager.getInstance(project))
    val settings = PyConsoleOptions.getInstance(project).pythonConsoleSettings
    val sdk = PythonSdkUtil.findSdkByPath(settings.sdkHome) ?: PythonSdkUtil.findPythonSdk(module)
    return TargetedConsoleParameters(project, sdk, getWorkingDirFunction(project, module, null, settings),
                                     PydevConsoleRunnerUtil.addDefaultEnvironments(sdk, settings.envs), PyConsoleType.PYTHON, settings,
                                     createSetupScriptWithHelpersAndProjectRoot(project, project.basePath.orEmpty(), sdk, settings))
  }

  override fun createConsoleRunner(project: Project, contextModule: Module?): PydevConsoleRunner =
    PydevConsoleRunner(createConsoleParameters(project, contextModule))

  companion object {
    /** Prints the version, puts the project root on sys.path, then runs the settings' start script. */
    fun createSetupScriptWithHelpersAndProjectRoot(project: Project, projectRoot: String, sdk: Sdk?,
                                                   settingsProvider: PyConsoleOptions.PyConsoleSettings): Function<TargetEnvironment, String> =
      Function { "import sys; print('Python %s on %s' % (sys.version, sys.platform)); sys.path.extend(['$projectRoot'])\n${settingsProvider.customStartScript}" }

    /** The settings' working directory, else the module's first content root, else the project's folder. */
    fun getWorkingDirFunction(project: Project, module: Module?, pathMapper: PyRemotePathMapper?,
                              settingsProvider: PyConsoleOptions.PyConsoleSettings): Function<TargetEnvironment, String> = Function {
      settingsProvider.workingDirectory?.takeIf { it.isNotBlank() }
      ?: module?.let { m -> ModuleRootManager.getInstance(m).contentRoots.firstOrNull()?.path } ?: project.basePath.orEmpty()
    }
  }
}

object PydevConsoleRunnerUtil {
  /** The first module with an SDK, else the first module. */
  @JvmStatic
  fun getModuleToStartConsole(project: Project, moduleManager: ModuleManager): Module? =
    moduleManager.modules.firstOrNull { ModuleRootManager.getInstance(it).sdk != null } ?: moduleManager.modules.firstOrNull()

  /** A local SDK needs no path mapping. */
  @JvmStatic
  fun getPathMapper(project: Project, sdk: Sdk?, settings: PyConsoleOptions.PyConsoleSettings): PyRemotePathMapper? = null

  /** A copy of [envs] with the console's encoding. */
  @JvmStatic
  fun addDefaultEnvironments(sdk: Sdk?, envs: Map<String, String>): MutableMap<String, String> =
    LinkedHashMap(envs).also { PythonEnvUtil.setupEncodingEnvs(it, Charsets.UTF_8) }
}
