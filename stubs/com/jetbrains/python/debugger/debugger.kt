// Stand-in for the Python plug-in's debugger types: only what this project calls.
package com.jetbrains.python.debugger

import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueModifier
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeEx
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.RunnerSettings
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import javax.swing.Icon

class PyDebuggerException(message: String?) : Exception(message)

enum class PyDebuggerBackend { PYDEVD, DEBUGPY }

interface PyDebugBackendRunner : ProgramRunner<RunnerSettings> {
  val backend: PyDebuggerBackend
}

/** Switching the debugger backend while sessions run (the Python plug-in's extension point). */
interface PyDebuggerBackendSwitchHandler {
  fun isApplicable(project: Project): Boolean
  fun confirmSwitch(project: Project): Boolean
  fun handleSessions(project: Project)
  fun shouldShowSwitcher(project: Project): Boolean
  fun isDebugpyAvailableForSdk(project: Project, sdk: Sdk): Boolean
  fun onBackendSwitched(project: Project, from: PyDebuggerBackend, to: PyDebuggerBackend)
  fun onReportIssueClicked(project: Project?)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyDebuggerBackendSwitchHandler> = ExtensionPointName("Pythonid.pyDebuggerBackendSwitchHandler")
  }
}

/** The selected debugger backend of a project, and its switch (the Python plug-in's toolbar switcher). */
@Service(Service.Level.PROJECT)
class PyDebuggerOptionsProvider(private val project: Project) {
  var selectedBackend: PyDebuggerBackend = PyDebuggerBackend.PYDEVD

  /** Asks the applicable handlers; any refusal keeps the backend. */
  fun switchBackend(to: PyDebuggerBackend): Boolean {
    val from = selectedBackend
    val handlers = PyDebuggerBackendSwitchHandler.EP_NAME.extensionList.filter { it.isApplicable(project) }
    if (handlers.any { !it.confirmSwitch(project) }) return false
    selectedBackend = to
    handlers.forEach { it.handleSessions(project) }
    PyDebuggerBackendSwitchHandler.EP_NAME.extensionList.forEach { it.onBackendSwitched(project, from, to) }
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PyDebuggerOptionsProvider = project.service()

    private fun pythonSessions(project: Project): List<XDebugSession> =
      XDebuggerManager.getInstance(project).debugSessions.filter { it.runProfile is AbstractPythonRunConfiguration<*> }

    @JvmStatic
    fun hasActivePythonSessions(project: Project): Boolean = pythonSessions(project).isNotEmpty()

    @JvmStatic
    fun restartAllPythonSessions(project: Project) = pythonSessions(project).forEach { session ->
      session.executionEnvironment?.let { ExecutionManager.getInstance(project).restartRunProfile(it) }
    }
  }
}

interface PyStepIntoSupport {
  val stepIntoAllCodeUnavailableReason: String?
  val stepIntoMyCodeUnavailableReason: String?
  val canApplyJustMyCodeChange: Boolean
  val willRestartOnJustMyCodeChange: Boolean
  fun isStepIntoMyCodeAvailable(): Boolean
  fun isStepIntoAllCodeAvailable(): Boolean
  fun performStepIntoMyCode()
  fun performStepIntoAllCode()
  fun applyJustMyCodeChange(enableJustMyCode: Boolean)
}

/** Gives a value's node a link (the Python plug-in's extension point). */
interface PyDebugValueAdditionalHyperlinkProvider {
  fun provideHyperlink(debugValue: PyDebugValue, valueNode: XValueNodeEx): XDebuggerTreeNodeHyperlink?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyDebugValueAdditionalHyperlinkProvider> = ExtensionPointName("Pythonid.pyDebugValueAdditionalHyperlinkProvider")
  }
}

class PyStackFrameInfo(val threadId: String, val id: String, val name: String, val position: XSourcePosition?)

/** A frame whose variables the frame accessor loads, off the EDT. */
open class PyStackFrame(val project: Project, val frameAccessor: PyFrameAccessor, val frameInfo: PyStackFrameInfo, val position: XSourcePosition?) : XStackFrame() {
  override fun getSourcePosition(): XSourcePosition? = position

  override fun computeChildren(node: XCompositeNode) {
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        node.addChildren(frameAccessor.loadFrame(this) ?: XValueChildrenList.EMPTY, true)
      }
      catch (e: PyDebuggerException) {
        node.setErrorMessage(e.message.orEmpty())
      }
    }
  }
}

interface PyXDebugValue {
  var frameAccessor: PyFrameAccessor
  fun getType(): String?
}

class PythonDebugConsoleCommunication {
  fun notifyInputRequested() {}
}

object PyDebugRunner {
  @JvmStatic
  fun findAvailableSocketPort(): Int = com.intellij.util.net.NetUtils.findAvailableSocketPort()

  /** The debug console's link to the process: none without the Python console. */
  @JvmStatic
  fun createConsoleCommunication(project: Project, result: ExecutionResult, process: PyDebugProcessWithConsole, session: XDebugSession): PythonDebugConsoleCommunication? = null

  /** Links the debug console to the process: nothing to link without the Python console. */
  @JvmStatic
  fun initDebugConsole(project: Project, process: PyDebugProcessWithConsole, console: PythonDebugLanguageConsoleView, handler: ProcessHandler, session: XDebugSession) {}
}

class PyDebuggerEditorsProvider : XDebuggerEditorsProvider()

class PyLineBreakpointType : XLineBreakpointType<Any?>("python-line")

class PyExceptionBreakpointType : XBreakpointType<XBreakpoint<Any?>, Any?>("python-exception")

class PyReferrersLoader

class ArrayChunk

class PyValueModifier(val frameAccessor: PyFrameAccessor, val value: PyDebugValue) : XValueModifier()

class PyUserTypeRenderer(
  val toType: String,
  val expression: String = "",
  val children: List<ChildInfo> = emptyList(),
  val isEnabled: Boolean = true,
  val isDefaultValueRenderer: Boolean = expression.isEmpty(),
  val isDefaultChildrenRenderer: Boolean = children.isEmpty(),
  val isAppendDefaultChildren: Boolean = false,
) {
  class ChildInfo(val expression: String)
}

object PyTypeHandler {
  /**
   * Gives the value text unchanged, or empty for null; the plug-in's handler instead quotes the
   * values of string types.
   */
  @JvmStatic
  fun format(value: PyDebugValue): String = value.value.orEmpty()
}

/** Finds where a name or type is declared: needs the Python language front end, so nothing here. */
class PySourcePositionResolver(private val frame: XStackFrame, private val project: Project) {
  fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? = null
  fun getSourcePositionForType(type: String): XSourcePosition? = null
}

open class PyXValueGroup(name: String, val groupType: ProcessDebugger.GROUP_TYPE) : XValueGroup(name)

val PROTECTED_ATTRS_EXCLUDED: Set<String> = setOf("__len__")

/** Moves the children whose names match into a bottom group, but for the excluded names. */
fun extractChildrenToGroup(
  groupName: String, icon: Icon, node: XCompositeNode, children: XValueChildrenList, predicate: (String) -> Boolean, excluded: Set<String>,
) {
  val kept = XValueChildrenList()
  val grouped = XValueChildrenList()
  for (i in 0 until children.size()) {
    val name = children.names[i]
    val target = if (predicate(name) && name !in excluded) grouped else kept
    target.add(name, children.values[i])
  }
  children.topGroups.forEach(kept::addTopGroup)
  children.bottomGroups.forEach(kept::addBottomGroup)
  if (grouped.size() > 0) {
    kept.addBottomGroup(object : XValueGroup(groupName) {
      override fun getIcon(): Icon = icon
      override fun computeChildren(node: XCompositeNode) = node.addChildren(grouped, true)
    })
  }
  node.addChildren(kept, true)
}

object PyVariableViewSettings {
  class SimplifiedView(private val frameAccessor: PyFrameAccessor) : AnAction("Simplified Variables View") {
    override fun actionPerformed(e: AnActionEvent) {
      PyDebuggerSettings.getInstance().simplifiedView = !PyDebuggerSettings.getInstance().isSimplifiedView()
    }
  }
}

class WatchReturnValuesAction(private val frameAccessor: PyFrameAccessor, private val watchesRoot: Any?) : AnAction("Show Return Values") {
  override fun actionPerformed(e: AnActionEvent) {
    PyDebuggerSettings.getInstance().watchReturnValues = !PyDebuggerSettings.getInstance().watchReturnValues
  }
}
