// Stand-in for the Python plug-in's SDK helpers: only what this project calls. A module's SDK is
// the one its root manager was given; the project's own SDK is kept in the project's user data.
package com.jetbrains.python.sdk

import com.intellij.execution.ExecutionException
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.python.community.execService.Args
import com.intellij.python.community.execService.BinOnEel
import com.intellij.python.community.execService.ExecError
import com.intellij.python.community.execService.ExecGetProcessOptions
import com.intellij.python.community.execService.ExecService
import com.jetbrains.python.Result
import com.jetbrains.python.statistics.InterpreterTarget
import com.jetbrains.python.statistics.getExecutionType
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.function.Function
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PythonSdkUtil {
  /** An SDK on a run target (not this machine). */
  @JvmStatic
  fun isRemote(sdk: Sdk?): Boolean = sdk?.sdkAdditionalData is com.intellij.execution.target.TargetBasedSdkAdditionalData

  @JvmStatic
  fun findPythonSdk(module: Module?): Sdk? = module?.findPythonSdk()

  /** The SDK of the element's module, else the project's. */
  @JvmStatic
  fun findPythonSdk(element: PsiElement): Sdk? = findPythonSdk(ModuleUtilCore.findModuleForPsiElement(element)) ?: element.project.pythonSdk
}

object PythonEnvUtil {
  @JvmStatic
  fun setupEncodingEnvs(envs: MutableMap<String, String>, charset: Charset) {
    envs["PYTHONIOENCODING"] = charset.name()
  }
}

/** Runs the SDK's interpreter with [args]; the process ends with [scope]. */
suspend fun ExecService.executeGetProcess(sdk: Sdk, args: Args, scope: CoroutineScope, options: ExecGetProcessOptions): Result<Process, ExecError> =
  executeGetProcess(BinOnEel(Path.of(sdk.homePath ?: "python3")), args, scope, options)

/** A process started on an SDK's interpreter. */
class TargetProcessRunResult(val process: Process)

object PythonExecuteUtils {
  /**
   * Runs the helper module [helper] (`python -m helper`) with [args] on the SDK's interpreter, with
   * [envs] and [additionalPythonPaths] as PYTHONPATH. Only local SDKs run here, so no port is
   * forwarded; modules have no source roots here to add to the path.
   */
  suspend fun createProcess(
    project: Project, module: Module, sdk: Sdk, helper: String, args: List<Function<TargetEnvironment, String>>, envs: Map<String, String>,
    workingDirectory: Path?, charset: Charset?, ports: List<Int>, includeSourceRootsToPythonPath: Boolean,
    additionalPythonPaths: List<Function<TargetEnvironment, String>>,
  ): TargetProcessRunResult {
    if (getExecutionType(sdk) != InterpreterTarget.LOCAL) throw ExecutionException("Run targets are not available here")
    val environment = TargetEnvironment()
    val builder = ProcessBuilder(listOf(sdk.homePath ?: "python3", "-m", helper) + args.map { it.apply(environment) })
    workingDirectory?.let { builder.directory(it.toFile()) }
    builder.environment().putAll(envs)
    val paths = additionalPythonPaths.map { it.apply(environment) }
    if (paths.isNotEmpty()) builder.environment()["PYTHONPATH"] = paths.joinToString(File.pathSeparator)
    return TargetProcessRunResult(withContext(Dispatchers.IO) { builder.start() })
  }
}

fun configureBuilderToRunPythonOnTarget(sdk: Sdk, builder: TargetedCommandLineBuilder) {
  builder.exePath = sdk.homePath
}

private val PROJECT_SDK_KEY = Key.create<Sdk>("python.project.sdk")

/** The project's own Python SDK, for files outside every module. */
var Project.pythonSdk: Sdk?
  get() = getUserData(PROJECT_SDK_KEY)
  set(value) = putUserData(PROJECT_SDK_KEY, value)

fun Module.findPythonSdk(): Sdk? = ModuleRootManager.getInstance(this).sdk
