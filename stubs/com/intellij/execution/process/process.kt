// Stand-in for the IDE platform's process handlers: only what this project calls. Text goes to
// the listeners (the console prints it).
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList

enum class ProcessOutputType { STDOUT, STDERR, SYSTEM }

object ProcessOutputTypes {
  @JvmField
  val SYSTEM: ProcessOutputType = ProcessOutputType.SYSTEM

  @JvmField
  val STDOUT: ProcessOutputType = ProcessOutputType.STDOUT
}

interface ProcessListener {
  fun onTextAvailable(text: String, outputType: ProcessOutputType) {}
  fun processTerminated() {}
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  var isStartNotified: Boolean = false
    private set
  var isProcessTerminated: Boolean = false
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners.add(listener)
  }

  fun startNotify() {
    isStartNotified = true
  }

  fun notifyTextAvailable(text: String, outputType: ProcessOutputType) = listeners.forEach { it.onTextAvailable(text, outputType) }

  protected fun notifyProcessTerminated() {
    if (isProcessTerminated) return
    isProcessTerminated = true
    listeners.forEach { it.processTerminated() }
  }

  abstract fun destroyProcess()

  /** The process's standard input, when there is a process. */
  open fun getProcessInput(): OutputStream? = null
}

/** A handler of a process of this machine. */
open class BaseOSProcessHandler(val process: Process, val charset: Charset) : ProcessHandler() {
  override fun getProcessInput(): OutputStream = process.outputStream

  override fun destroyProcess() {
    process.destroy()
  }
}

class KillableProcessHandler(commandLine: GeneralCommandLine) : BaseOSProcessHandler(commandLine.createProcess(), commandLine.charset)
