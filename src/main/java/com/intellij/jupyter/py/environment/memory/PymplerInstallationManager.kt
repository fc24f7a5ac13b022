/*
 * Checks whether the pympler package is installed in the Python SDK that applies to one notebook,
 * and reports the answer through onStatusChanged on the main dispatcher. Construction subscribes
 * to package-change events on the project message bus and then starts a first check. Each later
 * event starts another check. Every check runs on the IO dispatcher, resolves the SDK, asks that
 * SDK's package manager, and then switches to Main to deliver the result. Both the subscription
 * and each launched job are tied to parentDisposable.
 */
package com.intellij.jupyter.py.environment.memory

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.cancelOnDispose
import com.jetbrains.python.packaging.common.PythonPackageManagementListener
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.hasInstalledPackageSnapshot
import com.jetbrains.python.sdk.findPythonSdk
import com.jetbrains.python.sdk.pythonSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PymplerInstallationManager(
  private val project: Project,
  private val notebookVirtualFile: BackedNotebookVirtualFile,
  private val cs: CoroutineScope,
  private val parentDisposable: Disposable,
) {
  /** Called on EDT with installation status. */
  var onStatusChanged: (isInstalled: Boolean) -> Unit = {}

  init {
    // The message-bus connection belongs to parentDisposable, so the listener is disconnected when
    // that is disposed.
    subscribeToPackageChanges(parentDisposable)
    updateStatus()
  }

  fun updateStatus() {
    cs.launch(Dispatchers.IO) {
      // If no SDK resolves, the check ends here and onStatusChanged is not called at all.
      val sdk = resolveNotebookSdk() ?: return@launch
      val isInstalled = try {
        val packageManager = PythonPackageManager.forSdk(project, sdk)
        packageManager.hasInstalledPackageSnapshot("pympler")
      }
      catch (e: ProcessCanceledException) {
        // Cancellation is rethrown so that a cancelled job stops rather than reporting "not
        // installed".
        throw e
      }
      catch (e: Exception) {
        // Any other failure while querying packages is reported as not installed.
        false
      }

      // Push the result onto EDT.
      withContext(Dispatchers.Main) {
        onStatusChanged(isInstalled)
      }
    }.cancelOnDispose(parentDisposable)
  }

  private fun subscribeToPackageChanges(parentDisposable: Disposable) {
    val messageBusConnection = project.messageBus.connect(parentDisposable)
    messageBusConnection.subscribe(
      PythonPackageManager.Companion.PACKAGE_MANAGEMENT_TOPIC,
      object : PythonPackageManagementListener {
        override fun packagesChanged(sdk: Sdk) {
          // The changed SDK is ignored, so any package change in the project triggers a re-check.
          updateStatus()
        }
      }
    )
  }

  /** Resolve effective SDK: module SDK first, otherwise project default. */
  private suspend fun resolveNotebookSdk() : Sdk? {
    // The module comes from getSuitableModule for the notebook's backing file. If there is no such
    // module or it has no SDK, the project SDK is used.
    return JupyterPyUtils.getSuitableModule(project, notebookVirtualFile.file)?.findPythonSdk() ?: project.pythonSdk
  }
}
