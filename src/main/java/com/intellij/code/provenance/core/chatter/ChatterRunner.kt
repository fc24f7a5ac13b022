package com.intellij.code.provenance.core.chatter

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.diagnostic.Logger
import java.nio.charset.StandardCharsets
import java.nio.file.Path

private val logger = Logger.getInstance(ChatterRunner::class.java)

/**
 * Low-level runner that executes the chatter binary via [run] (args + cwd).
 */
class ChatterRunner(private val binaryPath: Path) {

  /**
   * Runs the chatter binary with the given arguments.
   * Uses [GeneralCommandLine] with explicit param list (no shell) to avoid quoting and injection issues.
   */
  fun run(args: List<String>, workDir: Path, timeoutMs: Int = DEFAULT_TIMEOUT_MS): ChatterResult {
    // The executable and arguments are passed directly, so no shell interprets them.
    val commandLine = GeneralCommandLine()
      .withExePath(binaryPath.toString())
      .withParameters(args)
      .withWorkingDirectory(workDir)
      .withCharset(StandardCharsets.UTF_8)

    // Blocks the calling thread for up to timeoutMs while stdout and stderr are captured.
    val output = CapturingProcessHandler(commandLine).runProcess(timeoutMs)
    if (output.isTimeout) {
      logger.warn("chatter timed out after ${timeoutMs}ms (args=$args, cwd=$workDir)")
    }
    // A timeout reports exit code -1 so a caller checking for 0 does not treat partial output as
    // success; stdout and stderr still carry whatever was captured.
    return ChatterResult(
      exitCode = if (output.isTimeout) -1 else output.exitCode,
      stdout = output.stdout,
      stderr = output.stderr,
      timedOut = output.isTimeout,
    )
  }

  companion object {
    private const val DEFAULT_TIMEOUT_MS = 60_000

    /**
     * Returns a runner using the binary of the singleton [ChatterBinaryProvider], or null if the binary is not available.
     */
    fun fromProvider(): ChatterRunner? {
      val provider = ChatterBinaryProvider.getInstance()
      // No runner is built when the provider has no binary path.
      val path = provider.getBinaryPath() ?: return null
      return ChatterRunner(path)
    }
  }
}
