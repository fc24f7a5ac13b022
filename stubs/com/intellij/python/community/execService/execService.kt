// Stand-in for the Python plug-in's process execution service: only what this project calls.
// Local binaries start through ProcessBuilder (no terminal emulation); run targets are not
// available here.
package com.intellij.python.community.execService

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.jetbrains.python.Result
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class Args(vararg args: String) {
  val args: MutableList<String> = args.toMutableList()

  fun addArgs(vararg args: String) {
    this.args.addAll(args)
  }
}

sealed interface BinaryToExec

class BinOnEel(val path: Path, val workDir: Path? = null) : BinaryToExec

class BinOnTarget(val configure: (TargetedCommandLineBuilder) -> Unit, val target: TargetEnvironmentConfiguration) : BinaryToExec

class TtySize(val rows: UShort, val cols: UShort)

class ExecGetProcessOptions(val envs: Map<String, String> = emptyMap(), val tty: TtySize? = null)

class PyError(val message: String)

class ExecError(val pyError: PyError)

sealed class ProcessEvent {
  enum class OutputType { STDOUT, STDERR }

  class ProcessOutput(val stream: OutputType, val line: String) : ProcessEvent()
}

class ExecService {
  /** Starts [binary] with [args]; the process is destroyed when [scope] ends. */
  suspend fun executeGetProcess(
    binary: BinaryToExec, args: Args, scope: CoroutineScope? = null, options: ExecGetProcessOptions = ExecGetProcessOptions(),
  ): Result<Process, ExecError> {
    if (binary !is BinOnEel) return Result.Failure(ExecError(PyError("Run targets are not available here")))
    val builder = ProcessBuilder(listOf(binary.path.toString()) + args.args)
    binary.workDir?.let { builder.directory(it.toFile()) }
    builder.environment().putAll(options.envs)
    val process = try {
      builder.start()
    }
    catch (e: IOException) {
      return Result.Failure(ExecError(PyError(e.message ?: "Cannot start ${binary.path}")))
    }
    scope?.coroutineContext?.job?.invokeOnCompletion { process.destroy() }
    return Result.Success(process)
  }
}
