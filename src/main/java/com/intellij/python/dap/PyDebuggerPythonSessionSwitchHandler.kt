/*
 * Connects Python run sessions to debugger backend switching. When Python sessions are active, a
 * warning dialog asks the user to confirm the switch, and every Python session is then restarted.
 * It also decides whether the backend switcher is shown and whether debugpy can run with an SDK.
 * Switches and issue-report clicks are sent to usage statistics.
 */
package com.intellij.python.dap

import com.intellij.CommonBundle
import com.intellij.execution.RunManager
import com.intellij.execution.actions.RunConfigurationsComboBoxAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.python.dap.statistics.PyDebuggerBackendSwitchSource
import com.intellij.python.dap.statistics.PythonDapUsageCollector
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerBackendSwitchHandler
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.run.AbstractPythonRunConfiguration

class PyDebuggerPythonSessionSwitchHandler : PyDebuggerBackendSwitchHandler {

  override fun isApplicable(project: Project) = PyDebuggerOptionsProvider.hasActivePythonSessions(project)

  /**
   * The result is true only when the user picks the switch-and-restart button; Cancel gives false.
   */
  override fun confirmSwitch(project: Project) = MessageDialogBuilder.yesNo(PythonDapBundle.message("debugger.backend.switch.during.session.title"),
                                                                            PythonDapBundle.message("debugger.backend.switch.during.session.message"))
    .yesText(PythonDapBundle.message("debugger.backend.switch.and.restart"))
    .noText(CommonBundle.getCancelButtonText())
    .asWarning()
    .ask(project)

  override fun handleSessions(project: Project) {
    PyDebuggerOptionsProvider.restartAllPythonSessions(project)
  }

  override fun shouldShowSwitcher(project: Project): Boolean {
    val selectedConfig = RunManager.getInstance(project).selectedConfiguration

    // Selecting a Python run configuration is enough; any other selected configuration type falls
    // through to false.
    if (selectedConfig?.configuration is AbstractPythonRunConfiguration<*>) {
      return true
    }

    // With "Run current file" there is no selected configuration, so check the file in the active editor.
    if (selectedConfig == null && RunConfigurationsComboBoxAction.hasRunCurrentFileItem(project)) {
      // Only the first selected editor file is checked; with no open file the result is false.
      val currentFile = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
      return currentFile?.fileType is PythonFileType
    }

    return false
  }

  override fun isDebugpyAvailableForSdk(project: Project, sdk: Sdk): Boolean {
    // Requires a supported debugpy target and Python 3.9 or newer for the SDK.
    return isDebugpyLaunchableWithSdk(sdk)
  }

  override fun onBackendSwitched(project: Project, from: PyDebuggerBackend, to: PyDebuggerBackend) {
    // The switch is always recorded with the toolbar as its source.
    PythonDapUsageCollector.logBackendSwitched(project, from, to, PyDebuggerBackendSwitchSource.TOOLBAR)
  }

  override fun onReportIssueClicked(project: Project?) {
    PythonDapUsageCollector.logReportIssueClicked(project)
  }
}
