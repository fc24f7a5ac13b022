package com.intellij.python.dap

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.submitCommandAndJoin
import com.intellij.platform.dap.xdebugger.DefaultDapXStackFrame
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.console.pydev.PydevCompletionVariant
import com.jetbrains.python.debugger.PyDebugProcessWithConsole
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.pydev.PyDebugCallback
import java.util.concurrent.atomic.AtomicBoolean
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * DAP-based Python console implementation.
 *
 * It directly implements the console API and communicates with
 * DapDebugSession for all operations.
 */
class PythonDapConsole(
  private val dapDebugSession: DapDebugSession,
  private val session: XDebugSession,
  private val processHandler: ProcessHandler,
) : PyDebugProcessWithConsole {

  /**
   * Executes a command in the console.
   * Results and output will be sent via callback and processHandler.
   */
  override fun consoleExec(command: String?, callback: PyDebugCallback<String>) {
    if (command == null) return

    val currentFrame = session.currentStackFrame

    // For suspended state: use currentStackFrame's frameId
    // For running state: frameId is null -> uses globals
    val frameId = if (currentFrame is DefaultDapXStackFrame) {
      currentFrame.frame?.id
    } else {
      null
    }

    // Skip Python startup commands
    if (command.contains("import sys; print('Python %s on %s' % (sys.version, sys.platform))")) {
      callback.ok("")
      return
    }

    // Track if callback was already called
    val callbackCalled = AtomicBoolean(false)

    // Execute via DapDebugSession.commandProcessor
    val deferred = try {
      dapDebugSession.commandProcessor.submitCommandAsync {
        try {
          val response = evaluate_expression(
            session = this,
            expression = command,
            context = "repl",
            frameId = frameId,
          )

          val processed = response.result

          // Silent evaluation (e.g., assignments) - no output
          if (processed.isNullOrEmpty() && response.type == null) {
            callbackCalled.set(true)
            callback.ok("")
            return@submitCommandAsync
          }

          // Expression with result or explicit null result
          // response.type != null means the call succeeded, result=null is valid (e.g., None)
          if (!processed.isNullOrEmpty()) {
            processHandler.notifyTextAvailable(processed + '\n', ProcessOutputType.STDOUT)
          }
          callbackCalled.set(true)
          callback.ok("")
        }
        catch (e: ResponseErrorException) {
          // Debugger errors go to both stderr and the error callback.
          processHandler.notifyTextAvailable(e.message + '\n', ProcessOutputType.STDERR)
          callbackCalled.set(true)
          callback.error(PyDebuggerException(e.message))
        }
      }
    }
    catch (e: IllegalStateException) {
      // If the processor refuses the submission, the callback fails at once and no completion
      // handler is attached.
      callback.error(PyDebuggerException(e.message ?: "Command processor stopped"))
      return
    }

    // A cancelled or failed job may never run the block, so without this handler the callback
    // would never fire. The flag makes sure it is called only once, and a finished evaluation
    // always sets it before calling back.
    deferred.invokeOnCompletion { cause ->
      // Called when cancelled or completed - check if callback was never called
      if (cause != null && callbackCalled.compareAndSet(false, true)) {
        callback.error(PyDebuggerException("DAP evaluate cancelled: ${cause.message}"))
      }
    }
  }

  /**
   * Gets completions for the given prefix.
   */
  override fun getCompletions(prefix: String?): MutableList<PydevCompletionVariant> {
    if (prefix == null) return mutableListOf()

    return try {
      // This blocks the calling thread until the debugger answers. Only DAP response errors are
      // caught; anything else propagates.
      runBlockingCancellable {
        val response = dapDebugSession.commandProcessor.submitCommandAndJoin {
          completions(
            session = this,
            text = prefix,
            xDebugSession = session,
            column = null,
          )
        }

        // A response without targets yields an empty list.
        val targets = response.targets ?: return@runBlockingCancellable mutableListOf()
        targets.map { convertToCompletionVariant(it) }.toMutableList()
      }
    }
    catch (e: ResponseErrorException) {
      // Return empty list on error
      mutableListOf()
    }
  }

  /**
   * Gets description for a completion variant.
   * Always returns an empty string.
   */
  override fun getDescription(prefix: String?): String {
    return ""
  }

  /**
   * Interrupts the debug console. Does nothing.
   */
  override fun interruptDebugConsole() {
  }
}
