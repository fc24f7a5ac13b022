/*
 * Decides when to show a banner suggesting installation of the pympler package, then builds that
 * banner and acts on it. Each instance keeps close flags and remembers whether kernel memory was
 * last at or above the warning threshold. shouldShowBanner updates that memory on every call, so
 * it needs each new reading in order. getBannerType uses the same threshold to choose info or
 * warning. createBanner wires the install and close callbacks, and installPympler resolves a
 * Python SDK and launches the install in the background.
 */
package com.intellij.jupyter.py.environment.memory

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.launchInstallPackageWithBalloonBackground
import com.jetbrains.python.packaging.utils.PyPackageCoroutine
import com.jetbrains.python.sdk.findPythonSdk
import com.jetbrains.python.sdk.pythonSdk

class PymplerBannerManager {
  /**
   * Starts true, so no banner shows until setPymplerInstalled(false) is called.
   */
  private var isPymplerInstalled = true

  private var isInfoBannerClosed = false
  private var wasWarningBannerClosed = false
  private var wasAboveWarningThresholdReached = false

  fun setPymplerInstalled(installed: Boolean) {
    isPymplerInstalled = installed
  }

  /**
   * Closing below the threshold hides only the info banner, which can come back on a later upward
   * crossing. Closing at or above the threshold suppresses banners for the rest of this instance's
   * life.
   */
  fun onBannerClosed(currentKernelMemoryPercent: Int) {
    isInfoBannerClosed = true
    if (currentKernelMemoryPercent >= MemoryThresholds.PYMPLER_WARNING_BANNER_KERNEL_PERCENT) {
      wasWarningBannerClosed = true
    }
  }

  fun shouldShowBanner(currentKernelMemoryPercent: Int): Boolean {
    val warningThresholdReached = currentKernelMemoryPercent >= MemoryThresholds.PYMPLER_WARNING_BANNER_KERNEL_PERCENT

    // Only an upward crossing counts. For readings 20, 35 and 40, the info-closed flag is reset at
    // 35 alone, and not at all if a warning banner was closed before.
    val justCrossedWarningThreshold = warningThresholdReached && !wasAboveWarningThresholdReached && !wasWarningBannerClosed
    if (justCrossedWarningThreshold) {
      isInfoBannerClosed = false
    }

    wasAboveWarningThresholdReached = warningThresholdReached

    return !isPymplerInstalled && !wasWarningBannerClosed && !isInfoBannerClosed
  }

  fun getBannerType(currentKernelMemoryPercent: Int): BannerType {
    return if (currentKernelMemoryPercent >= MemoryThresholds.PYMPLER_WARNING_BANNER_KERNEL_PERCENT) BannerType.WARNING else BannerType.INFO
  }

  enum class BannerType { INFO, WARNING }

  companion object {
    fun createBanner(type: BannerType, onClose: () -> Unit, onInstall: () -> Unit): InlineBanner =
      InlineBanner(
        JupyterBundle.message(
          when (type) {
            BannerType.WARNING -> "jupyter.variables.memory.install.pympler.warning.text"
            BannerType.INFO -> "jupyter.variables.memory.install.pympler.text"
          }),
        when (type) {
          BannerType.WARNING -> EditorNotificationPanel.Status.Warning
          BannerType.INFO -> EditorNotificationPanel.Status.Info
        }).apply {
        addAction(JupyterBundle.message("jupyter.variables.memory.install.pympler.action")) { onInstall() }
        setCloseAction { onClose() }
      }

    fun installPympler(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, banner: InlineBanner) {
      // The anchor point is taken on the calling thread, before the coroutine starts, and is then
      // used to place the install balloon.
      val point = RelativePoint.getCenterOf(banner)
      PyPackageCoroutine.launch(project) {
        // Prefers the SDK of the notebook's module and falls back to the project SDK. If neither
        // exists, nothing is installed.
        val sdk = JupyterPyUtils.getSuitableModule(project, notebookVirtualFile.file)?.findPythonSdk() ?: project.pythonSdk
        sdk?.let {
          val manager = PythonPackageManager.forSdk(project, it)
          PythonPackageManagerUI.forPackageManager(manager).launchInstallPackageWithBalloonBackground("pympler", point)
        }
      }
    }
  }
}
