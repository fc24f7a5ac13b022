package com.intellij.python.pro.rust.debugger

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

/** True on a project while a Python debug session is being started under LLDB. */
val LAUNCH_UNDER_LLDB_ACTIVE: Key<Boolean> = Key.create("python.pyo3.launch.under.lldb.active")

/** Native (Rust) debugging is offered in projects with PyO3 sources. */
internal fun shouldEnableNativeDebug(project: Project): Boolean = !Pyo3AnnotationVfsScanner(project).isEmpty

/** LLDB for native debugging: `lldb` on the PATH; nothing is downloaded. */
@Service(Service.Level.PROJECT)
internal class Pyo3NativeLldbProvisioner {
  val lldbPath: String? get() = PathEnvironmentVariableUtil.findInPath("lldb")?.path

  fun ensureAvailable(): Boolean = lldbPath != null

  companion object {
    fun getInstance(project: Project): Pyo3NativeLldbProvisioner = project.service()
  }
}

/** Starts [command] under LLDB (`lldb --batch -o run -- <command>`) in a native debug session, which goes to [nativeSessionRef]. */
internal fun startInterpreterUnderLldb(project: Project, environment: ExecutionEnvironment, command: GeneralCommandLine,
                                       nativeSessionRef: Ref<XDebugSession>) {
  val lldb = Pyo3NativeLldbProvisioner.getInstance(project).lldbPath ?: throw ExecutionException("LLDB is not available")
  val process = GeneralCommandLine(lldb).withParameters(listOf("--batch", "-o", "run", "--") + command.getCommandLineList(null))
    .withWorkingDirectory(command.workDirectory).withEnvironment(command.environment).createProcess()
  val handler = object : ProcessHandler() {
    override fun destroyProcess() = process.destroy()
  }
  val starter = object : XDebugProcessStarter() {
    override fun start(session: XDebugSession): XDebugProcess = object : XDebugProcess(session) {
      override fun getEditorsProvider(): XDebuggerEditorsProvider = object : XDebuggerEditorsProvider() {}

      override fun doGetProcessHandler(): ProcessHandler = handler
    }
  }
  nativeSessionRef.set(XDebuggerManager.getInstance(project).newSessionBuilder(starter).environment(environment)
                         .sessionName("${environment.runProfile.name} (native)").startSession().session)
}

/** Stops the native session, if one started, with the Python one. */
internal fun stopNativeSessionWhenPrimaryStops(primary: XDebugSession, nativeSessionRef: Ref<XDebugSession>) =
  primary.addSessionListener(object : XDebugSessionListener {
    override fun sessionStopped() {
      nativeSessionRef.get()?.stop()
    }
  })
