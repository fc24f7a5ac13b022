// Stand-in for the IDE platform's CapturingProcessHandler and CapturingProcessRunner: only what
// this project calls. Runs the process to its end or the timeout (then the process is killed,
// unless told otherwise), capturing both outputs.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class ProcessOutput(val stdout: String, stderr: String, val exitCode: Int, val isTimeout: Boolean) {
  var stderr: String = stderr
    private set

  fun appendStderr(text: String) {
    stderr += text
  }
}

class CapturingProcessHandler private constructor(private val handler: () -> BaseOSProcessHandler) {
  /**
   * The process starts only when runProcess is called, and anew on each call, whereas the
   * platform's handler starts it when constructed.
   */
  constructor(commandLine: GeneralCommandLine) : this({ BaseOSProcessHandler(commandLine.createProcess(), commandLine.charset) })

  constructor(process: Process, charset: Charset?, commandLine: String) : this({ BaseOSProcessHandler(process, charset ?: Charset.defaultCharset()) })

  @JvmOverloads
  fun runProcess(timeoutInMilliseconds: Int, destroyOnTimeout: Boolean = true): ProcessOutput =
    CapturingProcessRunner(handler()).runProcess(timeoutInMilliseconds, destroyOnTimeout)
}

class CapturingProcessRunner(private val handler: BaseOSProcessHandler) {
  fun runProcess(indicator: ProgressIndicator, timeoutInMilliseconds: Int): ProcessOutput = runProcess(timeoutInMilliseconds)

  @JvmOverloads
  fun runProcess(timeoutInMilliseconds: Int, destroyOnTimeout: Boolean = true): ProcessOutput {
    val process = handler.process
    val stdout = capture(process.inputStream)
    val stderr = capture(process.errorStream)
    val finished = process.waitFor(timeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
    if (!finished && destroyOnTimeout) process.destroyForcibly().waitFor()
    val ended = finished || destroyOnTimeout
    // A process left running past the timeout gives empty outputs here, not the text captured so
    // far as in the platform's runner.
    return ProcessOutput(if (ended) stdout.get() else "", if (ended) stderr.get() else "", if (finished) process.exitValue() else -1, !finished)
  }

  /** What the stream gives until it ends or is closed by the kill. */
  private fun capture(stream: InputStream): CompletableFuture<String> = CompletableFuture.supplyAsync {
    val buffer = ByteArrayOutputStream()
    try {
      stream.transferTo(buffer)
    }
    catch (_: IOException) {
    }
    String(buffer.toByteArray(), handler.charset)
  }
}
