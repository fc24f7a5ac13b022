package com.intellij.pycharm.pro.customization.aitoolkit

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.PluginsAdvertiser
import com.intellij.openapi.util.IconLoader
import com.intellij.pycharm.pro.customization.aitoolkit.services.GlobalSettingsService
import com.intellij.pycharm.pro.customization.aitoolkit.services.Requirements
import com.intellij.ui.ClientProperty
import com.intellij.ui.components.ActionLink
import com.intellij.ui.content.Content
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.SingleComponentCenteringLayout
import com.intellij.util.ui.StartupUiUtil
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SpringLayout
import javax.swing.SwingConstants

/**
 * Promo tab content for the AI Agents Debugger plugin. SingleComponentCenteringLayout centers the
 * one child built by createContentPanel.
 */
internal class AiDebuggerPromoPanel(private val project: Project) : JPanel(SingleComponentCenteringLayout()) {
  companion object {
    const val CONTENT_ID = "ai.agents.tracer"
    private const val PLUGIN_PAGE_URL = "https://plugins.jetbrains.com/plugin/26921-ai-agents-debugger"

    // Constant for the aspect ratio of the images group (width/height)
    private const val IMAGE_GROUP_ASPECT = 1.7614942528735633
  }

  internal var content: Content? = null

  init {
    border = JBUI.Borders.empty(16)
    add(createContentPanel())
    // Creating the panel at all sets dontShowAgain, so the promo counts as shown once it is built,
    // whether or not the user installs.
    service<GlobalSettingsService>().dontShowAgain = true
  }

  private fun createContentPanel(): JComponent {
    val leftPanel = createLeftPanel()
    val imagesPanel = createImagesPanel()
    val gap = JBUI.scale(16)

    return object : JPanel() {
      init {
        layout = null // No layout manager - we control the layout
        add(leftPanel)
        add(imagesPanel)
      }

      // Example: height 300 gives 300 * 1.76 = 528 for the images. With width 900 and a 300-wide
      // left panel, the cap is 900 - 300 - 16 = 584, so 528 is kept.
      override fun doLayout() {
        val leftPref = leftPanel.preferredSize

        // Calculate images width based on available height
        val imagesW = (height * IMAGE_GROUP_ASPECT).toInt().coerceAtMost(width - leftPref.width - gap)

        // Set left panel bounds (vertically centered)
        val leftY = (height - leftPref.height) / 2
        leftPanel.setBounds(0, leftY, leftPref.width, leftPref.height)

        // Set images panel bounds
        imagesPanel.setBounds(leftPref.width + gap, 0, imagesW, height)
      }

      override fun getPreferredSize(): Dimension {
        // Left panel's natural width
        val leftPref = leftPanel.preferredSize

        // Images will be sized to fill available height
        val availH = if (parent != null && parent.height > 0) parent.height else leftPref.height
        val imagesW = (availH * IMAGE_GROUP_ASPECT).toInt()

        // Width: left panel + gap + images width (will fill remaining width)
        val totalW = leftPref.width + gap + imagesW

        // Height: let it use what's available
        return Dimension(totalW, Int.MAX_VALUE / 2)
      }
    }
  }

  private fun createLeftPanel(): JComponent {
    // Create icon label
    val iconLabel = JLabel(IconLoader.getIcon("icons/aiDebuggerPromoIcon.svg", AiDebuggerPromoPanel::class.java))

    // Create text and buttons panel
    val textAndButtonsPanel = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(JLabel(AiToolkitBundle.message("aitoolkit.tab.ad.heading")).apply {
        alignmentX = LEFT_ALIGNMENT
        font = JBFont.label().biggerOn(7f).asBold()
      })
      add(Box.createVerticalStrut(JBUI.scale(12)))
      add(JLabel(AiToolkitBundle.message("aitoolkit.tab.ad.description")).apply {
        alignmentX = LEFT_ALIGNMENT
        font = JBFont.label()
        foreground = UIUtil.getContextHelpForeground()
      })
      add(Box.createVerticalStrut(JBUI.scale(16)))
      add(createButtonsPanel())
    }

    // Use SpringLayout to place the text next to the icon
    val layout = SpringLayout()
    val container = JPanel(layout)
    val gap = JBUI.scale(12) // gap between icon and text

    container.add(iconLabel)
    container.add(textAndButtonsPanel)

    // Position icon at top-left
    layout.putConstraint(SpringLayout.WEST, iconLabel, 0, SpringLayout.WEST, container)
    layout.putConstraint(SpringLayout.NORTH, iconLabel, 0, SpringLayout.NORTH, container)

    // Position text to the right of icon with gap
    layout.putConstraint(SpringLayout.WEST, textAndButtonsPanel, gap, SpringLayout.EAST, iconLabel)
    // Offset by 4 so the heading lines up with the icon's visual top, not its bounding box.
    layout.putConstraint(SpringLayout.NORTH, textAndButtonsPanel, JBUI.scale(4), SpringLayout.NORTH, container) // Slightly lower than the icon

    // Container size determined by text panel
    layout.putConstraint(SpringLayout.EAST, container, 0, SpringLayout.EAST, textAndButtonsPanel)
    layout.putConstraint(SpringLayout.SOUTH, container, 0, SpringLayout.SOUTH, textAndButtonsPanel)

    return container
  }

  private fun createImagesPanel(): JComponent {
    // The theme is read once at construction. A later theme switch keeps the images picked here.
    val isDark = StartupUiUtil.isDarkTheme
    val topImagePath = if (isDark) "images/aiDebuggerPromoTop_dark.png" else "images/aiDebuggerPromoTop.png"
    val bottomImagePath = if (isDark) "images/aiDebuggerPromoBottom_dark.png" else "images/aiDebuggerPromoBottom.png"

    val eventsImage = ResizableImageComponent(IconLoader.getIcon(topImagePath, AiDebuggerPromoPanel::class.java))
    val graphImage = ResizableImageComponent(IconLoader.getIcon(bottomImagePath, AiDebuggerPromoPanel::class.java))

    // Custom layered pane that handles positioning in doLayout
    return object : JLayeredPane() {
      init {
        // Passed as objects so they are taken as layers, not as indices
        add(graphImage, DEFAULT_LAYER as Any)
        add(eventsImage, PALETTE_LAYER as Any)
      }

      // Example: 500x250 gives targetW = min(440, 500) = 440 and targetH = 249. The offsets are 57
      // and 39, so each image is 383x210, with the two offset diagonally.
      override fun doLayout() {
        // 1. Calculate the largest possible size for images maintaining aspect ratio
        val targetW = (height * IMAGE_GROUP_ASPECT).toInt().coerceAtMost(width)
        val targetH = (targetW / IMAGE_GROUP_ASPECT).toInt().coerceAtMost(height)

        // 2. Calculate offsets between the two images
        val offX = (targetW * .13).toInt()
        val offY = (targetH * .16).toInt()

        // 3. Calculate final image size after offset
        val imgW = targetW - offX
        val imgH = targetH - offY

        // 4. Set bounds for both images with exact same size
        // Graph at top-right
        graphImage.setBounds(offX, 0, imgW, imgH)
        // Events at bottom-left
        eventsImage.setBounds(0, offY, imgW, imgH)
      }

      override fun getPreferredSize(): Dimension {
        // This is only a hint. doLayout still fits the images with IMAGE_GROUP_ASPECT, whatever
        // size is granted.
        return Dimension(JBUI.scale(400), JBUI.scale(250)) // 1.6 aspect ratio
      }
    }
  }

  private fun createButtonsPanel(): JComponent {
    val learnMoreLink = ActionLink(AiToolkitBundle.message("aitoolkit.toolwindow.install.buttonLearnMore.text")) {
      BrowserUtil.browse(PLUGIN_PAGE_URL)
    }.apply {
      icon = AllIcons.Ide.External_link_arrow
      horizontalTextPosition = SwingConstants.LEADING
      iconTextGap = JBUI.scale(4)
    }
    val buttonInstall = JButton(AiToolkitBundle.message("aitoolkit.toolwindow.install.buttonInstall.text")).apply {
      // Relabel and disable the button first, so repeated clicks while the install runs cannot
      // start another install.
      addActionListener {
        text = AiToolkitBundle.message("aitoolkit.toolwindow.install.buttonInstall.progress")
        isEnabled = false

        AiToolkitHelperPluginCollector.installButtonClicked.log(project)
        // The completion lambda closes this tab and records the install.
        PluginsAdvertiser.installAndEnable(project, setOf(Requirements.pluginId)) {
          removeTab()
          AiToolkitHelperPluginCollector.pluginInstalled.log(project)
          service<GlobalSettingsService>().dontShowAgain = true
        }
      }
    }
    // Marks the button with the Darcula default-button style.
    buttonInstall.isDefault = true

    return JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(16), 0)).apply {
      alignmentX = LEFT_ALIGNMENT
      add(buttonInstall)
      add(learnMoreLink)
    }
  }

  /**
   * Does nothing until the host assigns content.
   */
  private fun removeTab() {
    this.content?.let { content ->
      content.manager?.removeContent(content, true)
    }
  }

}

/**
 * Backed by a client property. Setting false removes the key rather than storing false.
 */
var JButton.isDefault: Boolean
  get() = ClientProperty.isTrue(this, DarculaButtonUI.DEFAULT_STYLE_KEY)
  set(value) {
    if (value) {
      ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
    else {
      ClientProperty.remove(this, DarculaButtonUI.DEFAULT_STYLE_KEY)
    }
  }
