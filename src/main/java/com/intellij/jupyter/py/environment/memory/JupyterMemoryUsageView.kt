/*
 * Builds a vertically stacked memory panel: a header with the usage percentage and used/total
 * text, a slot for a progress bar supplied from outside, a color legend, a toggle button and,
 * optionally, a banner at the bottom. The setters only change label text, icons and child
 * components. Button clicks are forwarded through onToggleClick, which callers assign. The banner
 * and its spacer are kept in two fields so they can be replaced in place.
 */
package com.intellij.jupyter.py.environment.memory

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.InlineBanner
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.ColorIcon
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * UI-only view component for the memory usage panel.
 * Contains no business logic - only manages Swing components and their layout.
 */
class JupyterMemoryUsageView : JPanel(VerticalFlowLayout(0, 0, 0, true, false)) {

  /**
   * Starts empty; its text is filled in only by setMemoryPercent.
   */
  private val memoryUsageLabel = JBLabel().apply {
    foreground = UIUtil.getLabelInfoForeground()
  }

  private val memoryDetailsLabel = JBLabel().apply {
    foreground = UIUtil.getLabelInfoForeground()
    horizontalAlignment = SwingConstants.TRAILING
  }

  /**
   * Holds whatever component setProgressBar receives. BorderLayout.CENTER stretches that component
   * to the full width.
   */
  private val progressBarContainer = JPanel(BorderLayout()).apply {
    isOpaque = false
  }

  private val legendPanel = LegendPanel()

  private val toggleButton = JButton().apply {
    isOpaque = false
  }

  /**
   * Runs on every button press; the default does nothing until a caller assigns a handler.
   */
  var onToggleClick: () -> Unit = {}

  /**
   * Lets removeBanner take out exactly the two components showBanner appended, leaving the fixed
   * children in place.
   */
  private var currentBanner: InlineBanner? = null
  private var currentBannerSpacer: Component? = null

  init {
    border = JBUI.Borders.empty(10)
    isOpaque = false

    toggleButton.addActionListener { onToggleClick() }

    // The order of the add calls fixes the vertical order. The rigid areas put 4, 4 and 10 scaled
    // pixels between the sections.
    add(createHeaderPanel())
    add(Box.createRigidArea(Dimension(0, JBUI.scale(4))))
    add(progressBarContainer)
    add(Box.createRigidArea(Dimension(0, JBUI.scale(4))))
    add(legendPanel)
    add(Box.createRigidArea(Dimension(0, JBUI.scale(10))))
    add(createButtonPanel())
  }

  /**
   * Update the memory usage percentage label.
   */
  fun setMemoryPercent(percent: Int) {
    memoryUsageLabel.text = JupyterBundle.message("jupyter.variables.memory.usage", percent)
  }

  /**
   * Update the memory details label (used / total).
   */
  fun setMemoryDetails(used: String, total: String) {
    memoryDetailsLabel.text = JupyterBundle.message("jupyter.variables.memory.details", used, total)
  }

  /**
   * Set the progress bar component.
   */
  fun setProgressBar(component: JComponent) {
    // Clearing first means a repeated call replaces the bar instead of adding a second one.
    progressBarContainer.removeAll()
    progressBarContainer.add(component, BorderLayout.CENTER)
    // The children of a container that may already be on screen changed, so layout and painting
    // must be refreshed.
    progressBarContainer.revalidate()
    progressBarContainer.repaint()
  }

  /**
   * Set legend color icons.
   */
  fun setLegendColors(mainColor: Color, kernelColor: Color) {
    legendPanel.setColors(mainColor, kernelColor)
  }

  /**
   * Set toggle button text.
   */
  fun setToggleButtonText(@NlsContexts.Button text: String) {
    toggleButton.text = text
  }

  /**
   * Set toggle button visibility.
   */
  fun setToggleButtonVisible(visible: Boolean) {
    toggleButton.isVisible = visible
  }

  /**
   * Show a banner below the rest of the panel content.
   */
  fun showBanner(banner: InlineBanner) {
    // Removing first keeps at most one banner attached. Because it is appended last, the banner
    // sits below the button panel, after an 8-pixel scaled gap.
    removeBanner()

    val spacer = Box.createRigidArea(Dimension(0, JBUI.scale(8)))
    currentBannerSpacer = spacer
    currentBanner = banner

    add(spacer)
    add(banner)
    revalidate()
    repaint()
  }

  /**
   * Remove currently displayed banner.
   */
  fun removeBanner() {
    // Spacer and banner are dropped separately, so calling this with nothing shown removes nothing.
    currentBannerSpacer?.let {
      remove(it)
      currentBannerSpacer = null
    }
    currentBanner?.let {
      remove(it)
      currentBanner = null
    }
    // Layout is refreshed even when nothing was removed.
    revalidate()
    repaint()
  }

  private fun createHeaderPanel(): JPanel {
    return JPanel(BorderLayout()).apply {
      isOpaque = false
      add(memoryUsageLabel, BorderLayout.WEST)
      add(memoryDetailsLabel, BorderLayout.CENTER)
    }
  }

  private fun createButtonPanel(): JPanel {
    // Built with the Kotlin UI DSL and made non-opaque so the parent's background shows through.
    return panel {
      row {
        cell(toggleButton)
      }
    }.apply {
      isOpaque = false
    }
  }

  /**
   * Legend panel showing color indicators for different memory types.
   */
  private class LegendPanel : JPanel() {

    private val otherLabel = JBLabel()
    private val kernelLabel = JBLabel()

    init {
      // Legend items sit 12 scaled pixels apart; inside each item, the icon and its text are 4
      // pixels apart.
      layout = HorizontalLayout(JBUI.scale(12))
      border = JBUI.Borders.emptyLeft(4)
      isOpaque = false

      add(createLegendItem(otherLabel, JupyterBundle.message("jupyter.variables.memory.legend.other")))
      add(createLegendItem(kernelLabel, JupyterBundle.message("jupyter.variables.memory.legend.kernel")))

      // Set initial colors
      setColors(MemoryColorScheme.NORMAL.mainColor, MemoryColorScheme.NORMAL.kernelColor)
    }

    /**
     * Each call replaces both icons with new 6-pixel scaled color squares instead of recoloring
     * the existing ones.
     */
    fun setColors(other: Color, kernel: Color) {
      otherLabel.icon = ColorIcon(JBUI.scale(6), other)
      kernelLabel.icon = ColorIcon(JBUI.scale(6), kernel)
    }

    private fun createLegendItem(iconLabel: JBLabel, @NlsContexts.Label text: String): JPanel {
      val textLabel = JBLabel(text).apply {
        font = JBFont.smallOrNewUiMedium()
        foreground = UIUtil.getLabelInfoForeground()
      }

      return JPanel(HorizontalLayout(JBUI.scale(4))).apply {
        isOpaque = false
        add(iconLabel)
        add(textLabel)
      }
    }
  }
}
