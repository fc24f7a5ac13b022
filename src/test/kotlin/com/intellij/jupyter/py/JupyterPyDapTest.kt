package com.intellij.jupyter.py

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.TestHost
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.openNotebook
import com.intellij.jupyter.py.dap.impl.JupyterFreshDapVariable
import com.intellij.jupyter.py.dap.impl.JupyterPyDapDebugProcess
import com.intellij.jupyter.py.dap.impl.JupyterPyDapDebugRunState
import com.intellij.jupyter.py.dap.impl.JupyterPyDapEventConsumer
import com.intellij.jupyter.py.dap.impl.adapter.JupyterPyDapAdapterHandle
import com.intellij.jupyter.py.dap.impl.cells.JupyterPyDapExecutedCellStore
import com.intellij.jupyter.py.dap.impl.cells.JupyterPyDapVirtualFileResolver
import com.intellij.jupyter.waitUntil
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterPyDapTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `stopped events reach the delegate with allThreadsStopped false, other events as they are`() {
    val stops = mutableListOf<StoppedEventArguments>()
    val outputs = mutableListOf<OutputEventArguments>()
    val consumer = JupyterPyDapEventConsumer(object : DapEventConsumer {
      override fun output(args: OutputEventArguments) { outputs += args }
      override fun initialized() {}
      override fun stopped(args: StoppedEventArguments) { stops += args }
    })
    consumer.stopped(StoppedEventArguments().apply { reason = "breakpoint"; threadId = 3; allThreadsStopped = true })
    val output = OutputEventArguments().apply { output = "x" }
    consumer.output(output)
    assertEquals(listOf(Triple("breakpoint", 3, false)), stops.map { Triple(it.reason, it.threadId, it.allThreadsStopped) })
    assertEquals(listOf(output), outputs)
  }

  @Test
  fun `a structured variable's 250 children load fresh in batches of 100, 100 and 50`() {
    val requests = mutableListOf<Pair<Int?, Int?>>()
    val scope = object : CommandScope {
      override val server = object : IDebugProtocolServer {
        override fun variables(args: VariablesArguments): CompletableFuture<VariablesResponse> {
          requests += args.start to args.count
          val from = args.start ?: 0
          val to = minOf(250, from + (args.count ?: 250))
          return CompletableFuture.completedFuture(VariablesResponse().apply {
            variables = (from until to).map { i -> Variable().apply { name = "v$i"; value = "$i" } }.toTypedArray()
          })
        }
      }
    }
    val variable = JupyterFreshDapVariable.create(Variable().apply { name = "big"; value = ""; variablesReference = 7; namedVariables = 250 }) as DapStructuredVariable
    val batches = runBlocking { with(variable) { scope.loadVariables(null, 100) }.toList() }
    assertEquals(listOf(100 to 150, 100 to 50, 50 to 0), batches.map { it.variables.size to it.remaining })
    assertEquals("v249", batches.last().variables.last().name)
    assertEquals(listOf(0 to 100, 100 to 100, 200 to 100), requests)
  }

  @Test
  fun `debugging a cell runs its code file in the kernel, prints what it prints, ends the session and frees the notebook`() {
    val editor = openNotebook("print('hi')", "y = 2")
    val project = TestHost.project!!
    val notebook = editor.getNotebookFileOrNull()!!
    val cell = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])
    val kernelCode = CopyOnWriteArrayList<String>()
    JupyterExecutionManager.getInstanceOrCreate(project, notebook).session = object : JupyterNotebookSession {
      override suspend fun execute(code: String) = "hi\n".also { kernelCode += code }
    }
    val server = object : IDebugProtocolServer {
      override fun attach(args: Map<String, Any>) = CompletableFuture.completedFuture<Void>(null)
      override fun configurationDone(args: org.eclipse.lsp4j.debug.ConfigurationDoneArguments?) = CompletableFuture.completedFuture<Void>(null)
      override fun setBreakpoints(args: SetBreakpointsArguments) = CompletableFuture.completedFuture(SetBreakpointsResponse())
      override fun disconnect(args: DisconnectArguments) = CompletableFuture.completedFuture<Void>(null)
    }
    val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val dapSession = DapDebugSession(sessionScope).apply { this.server = server; virtualFileResolver = JupyterPyDapVirtualFileResolver(notebook) }
    val profile = object : RunProfile {
      override fun getState(executor: Executor, environment: ExecutionEnvironment) = null
      override fun getName() = "Debug cell"
    }
    val environment = ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), null, profile, project)
    val session = XDebugSessionImpl(project, environment, "Debug cell")
    lateinit var process: JupyterPyDapDebugProcess
    val out = TestHost.captureOut {
      session.start(object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess = JupyterPyDapDebugProcess(
          session, dapSession, CoroutineScope(SupervisorJob(sessionScope.coroutineContext.job) + Dispatchers.Default), sessionScope,
          DebugAdapterDescriptor.EP_NAME.extensionList.first(), environment, null, DapStartRequest.Attach, mapOf("justMyCode" to true),
          JupyterPyDapDebugRunState(project, notebook, cell)).also { process = it }
      })
      assertFalse(process.checkCanInitBreakpoints())
      process.initialized()
      waitUntil { session.isStopped && !JupyterPyDapAdapterHandle.getDebugSessionMutex(notebook).isLocked }
    }
    val codeFile = JupyterPyDapExecutedCellStore.getForFile(notebook).codePath(cell)!!
    assertEquals("print('hi')", codeFile.readText())
    assertEquals(listOf("exec(compile(open('$codeFile').read(), '$codeFile', 'exec'), globals())"), kernelCode)
    assertTrue(out.contains("Connected to the kernel's debugger\nhi\nDebugger disconnected\n"), out)
    assertFalse(JupyterPyDapAdapterHandle.getDebugSessionMutex(notebook).isLocked)
    assertTrue(process.isStepIntoMyCodeAvailable() && !process.isStepIntoAllCodeAvailable())
  }
}
