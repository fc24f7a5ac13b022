package com.intellij.jupyter.py.environment.memory

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.stat.JupyterMemoryUsageCollector
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.InlineBanner
import kotlinx.coroutines.CoroutineScope
import javax.swing.JComponent

/**
 * Binds memory figures to the view, the progress bar and the Pympler banner. Variable sizes are
 * reported as shown only while the toggle is on and Pympler is installed.
 */
class JupyterMemoryUsageController(
  private val project: Project,
  private val notebookVirtualFile: BackedNotebookVirtualFile,
  cs: CoroutineScope,
  parentDisposable: Disposable,
) {
  private val view = JupyterMemoryUsageView()
  private val progressBarController = JupyterMemoryProgressBarController(parentDisposable, cs)
  private val pymplerManager = PymplerInstallationManager(project, notebookVirtualFile, cs, parentDisposable)
  private val bannerManager = PymplerBannerManager()

  private var isVariablesSizeVisible = false
  private var isPymplerInstalled = false
  private var currentKernelMemoryPercent: Int = 0
  /**
   * Set and cleared together with currentBanner, so a non-null pair means that banner type is on
   * screen.
   */
  private var currentBannerType: PymplerBannerManager.BannerType? = null
  private var currentBanner: InlineBanner? = null

  /** Component to display */
  val component: JComponent get() = view

  /** Callback when variables size display should be toggled */
  var onToggleVariablesSize: (Boolean) -> Unit = {}

  /** Callback to refresh variable sizes */
  var onRefreshSizes: () -> Unit = {}

  init {
    view.setProgressBar(progressBarController.component)
    view.onToggleClick = ::toggleVariablesSizeVisibility
    view.setToggleButtonText(JupyterBundle.message("jupyter.variables.memory.show.variables.size"))
    pymplerManager.onStatusChanged = ::updatePymplerStatus
  }

  /**
   * Update memory usage information in the UI.
   *
   * @param usedBytes Current used memory in bytes
   * @param totalBytes Total available memory in bytes
   * @param kernelUsedBytes Kernel memory usage in bytes
   */
  fun updateValues(usedBytes: Long, totalBytes: Long, kernelUsedBytes: Long) {
    val info = MemoryFormatter.format(usedBytes, totalBytes, kernelUsedBytes)

    // Kept so banner decisions and the banner close callback use the latest kernel share, not the
    // one at banner creation.
    currentKernelMemoryPercent = info.kernelPercent

    view.setMemoryPercent(info.usedMemoryPercent)
    view.setMemoryDetails(info.usedMemoryInBytesString, info.totalMemoryInBytesString)

    progressBarController.maximum = info.totalMemoryInMb
    progressBarController.value = info.usedMemoryInMb
    progressBarController.kernelValue = info.kernelMemoryInMb
    progressBarController.colorScheme = info.colorScheme

    view.setLegendColors(info.colorScheme.mainColor, info.colorScheme.kernelColor)

    // Banner choice depends on kernel memory, so it is re-evaluated on every update.
    updateBannerVisibility()
  }

  /**
   * Reset the variables size visibility state.
   */
  fun resetVariablesSizeState() {
    isVariablesSizeVisible = false
    view.setToggleButtonText(JupyterBundle.message("jupyter.variables.memory.show.variables.size"))
    updateBannerVisibility()
    // Always sends false, which matches shouldShowVariablesSizes once the toggle is off, whatever
    // the Pympler state.
    onToggleVariablesSize(false)
  }

  /**
   * Toggle whether variable sizes are displayed in the variables table
   */
  private fun toggleVariablesSizeVisibility() {
    isVariablesSizeVisible = !isVariablesSizeVisible
    JupyterMemoryUsageCollector.logVariablesSizeToggled(isVariablesSizeVisible)

    view.setToggleButtonText(
      if (isVariablesSizeVisible)
        JupyterBundle.message("jupyter.variables.memory.hide.variables.size")
      else
        JupyterBundle.message("jupyter.variables.memory.show.variables.size")
    )

    updateBannerVisibility()
    // Sends the combined condition, not the raw toggle, so without Pympler the sizes stay hidden
    // even when toggled on.
    onToggleVariablesSize(shouldShowVariablesSizes())
  }

  /**
   * Handle Pympler installation status change.
   * Updates the size display according to the new status.
   */
  private fun updatePymplerStatus(installed: Boolean) {
    isPymplerInstalled = installed
    bannerManager.setPymplerInstalled(installed)
    // An install finishing can turn sizes on without a toggle click, so listeners are told here
    // too.
    onToggleVariablesSize(shouldShowVariablesSizes())
    updateBannerVisibility()
  }

  /**
   * Update banner visibility based on current state and conditions.
   */
  private fun updateBannerVisibility() {
    // No banner while the toggle is off, whatever the memory level.
    val shouldShow = isVariablesSizeVisible &&
                     bannerManager.shouldShowBanner(currentKernelMemoryPercent)

    if (shouldShow) {
      val bannerType = bannerManager.getBannerType(currentKernelMemoryPercent)

      // Without this return, every memory update would replace the banner the user is looking at.
      if (currentBanner != null && currentBannerType == bannerType) {
        return // Banner already showing with same type
      }

      view.removeBanner()
      // onClose reads currentKernelMemoryPercent when clicked. onInstall uses whichever banner is
      // current at click time and does nothing if none is.
      val banner = PymplerBannerManager.createBanner(
        bannerType,
        onClose = {
          bannerManager.onBannerClosed(currentKernelMemoryPercent)
          updateBannerVisibility()
        },
        onInstall = {
          currentBanner?.let { PymplerBannerManager.installPympler(project, notebookVirtualFile, it) }
        }
      )

      currentBanner = banner
      currentBannerType = bannerType
      view.showBanner(banner)
    }
    else {
      // Clearing both fields makes the next show build a fresh banner instead of hitting the early
      // return.
      view.removeBanner()
      currentBanner = null
      currentBannerType = null
    }
  }

  /**
   * Whether we should currently display sizes for variables.
   */
  private fun shouldShowVariablesSizes(): Boolean = isVariablesSizeVisible && isPymplerInstalled

  private companion object {

    const val SHOW_VARS_KEY = "jupyter.variables.memory.show.variables.size"
    const val HIDE_VARS_KEY = "jupyter.variables.memory.hide.variables.size"
  }
}
