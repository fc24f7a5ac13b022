// Stand-in for the Python plug-in's SDK helpers: only what this project calls.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.python.community.execService.Args
import com.intellij.python.community.execService.BinOnEel
import com.intellij.python.community.execService.ExecError
import com.intellij.python.community.execService.ExecGetProcessOptions
import com.intellij.python.community.execService.ExecService
import com.jetbrains.python.Result
import java.nio.charset.Charset
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

object PythonSdkUtil {
  /** An SDK on a run target (not this machine). */
  @JvmStatic
  fun isRemote(sdk: Sdk?): Boolean = sdk?.sdkAdditionalData is com.intellij.execution.target.TargetBasedSdkAdditionalData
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
