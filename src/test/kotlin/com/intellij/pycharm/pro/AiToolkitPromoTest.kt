/*
 * Tests three parts of the AI toolkit promotion. The first shows the promo panel as a tab in a
 * ContentManager inside a visible frame, clicks its buttons, and checks the captured output, the
 * emptied tab list and the logged events. The second paints a ResizableImageComponent onto a
 * canvas to check that it scales and centres the image. The third checks the trial-tab vision
 * provider's resource for each TrialPageKind. Two tests start the TestHost, and tearDown stops it
 * after every test.
 */
package com.intellij.pycharm.pro

import com.intellij.idea.TestHost
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.internal.statistic.service.fus.collectors.UsageCollectors
import com.intellij.openapi.components.service
import com.intellij.platform.trialPromotion.TrialPageKind
import com.intellij.platform.trialPromotion.vision.ResourceContentSource
import com.intellij.platform.trialPromotion.vision.TrialTabVisionContentProvider
import com.intellij.pycharm.pro.customization.aitoolkit.AiDebuggerPromoPanel
import com.intellij.pycharm.pro.customization.aitoolkit.ResizableImageComponent
import com.intellij.pycharm.pro.customization.aitoolkit.services.GlobalSettingsService
import com.intellij.ui.components.ActionLink
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AiToolkitPromoTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * Flattens a Swing tree in pre-order: the component itself comes first, then every descendant,
   * and a non-Container yields just itself. This finds buttons at any depth of the panel.
   */
  private fun components(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::components) ?: emptyList())

  @Test
  fun `the promo tab shows, Install hands the plug-in to the advertiser and closes the tab, Learn more browses`() {
    // Starting the host with a fresh temporary sources folder is what makes TestHost.project
    // non-null on the next line.
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    val project = TestHost.project!!
    // The event list is global, so it is cleared first; the later assertion then sees only this
    // test's events.
    StandInEventLog.events.clear()
    val manager = ContentManager()
    lateinit var frame: JFrame
    lateinit var panel: AiDebuggerPromoPanel
    // Swing components are built and shown on the event dispatch thread. invokeAndWait blocks
    // until that is done, so the lateinit panel and frame are set before the assertions read them.
    SwingUtilities.invokeAndWait {
      panel = AiDebuggerPromoPanel(project)
      // The panel is given its own Content, which lets the Install click remove the tab; the check
      // that manager.contents is empty depends on this.
      manager.addContent(Content(panel, "AI Agents Debugger").also { panel.content = it })
      frame = JFrame().apply { contentPane.add(panel); setSize(900, 400); isVisible = true }
    }
    try {
      assertTrue(panel.isShowing)
      assertTrue(service<GlobalSettingsService>().dontShowAgain)
      // The buttons are collected in tree order. The first one that is not an ActionLink is the
      // Install button and the first ActionLink is Learn more, so reordering the panel's layout
      // changes which buttons are clicked.
      val buttons = components(panel).filterIsInstance<JButton>()
      val out = TestHost.captureOut {
        SwingUtilities.invokeAndWait {
          // Both clicks run in one EDT task, Install before Learn more, and captureOut gathers
          // what each of them prints.
          buttons.first { it !is ActionLink }.doClick()
          buttons.first { it is ActionLink }.doClick()
        }
      }
      assertTrue(out.contains("[plugins advertiser] install and enable: com.intellij.ml.llm.agents.debugger"), out)
      assertTrue(out.contains("[browse] https://plugins.jetbrains.com/plugin/26921-ai-agents-debugger"), out)
      assertTrue(manager.contents.isEmpty())
      // The whole list is compared, so any extra event in this group, or a changed order of the
      // two, fails the test.
      assertEquals(listOf("toolwindow.install.button.clicked", "plugin.installed"),
                   StandInEventLog.events.filter { it.group == "aitoolkit.helperPlugin" }.map { it.eventId })
      assertTrue(UsageCollectors.COUNTER_EP_NAME.extensionList.any { it.implementationClass!!.endsWith("AiToolkitHelperPluginCollector") })
    }
    finally {
      // The frame is disposed in finally, so a failed assertion still does not leave a window
      // open.
      SwingUtilities.invokeAndWait { frame.dispose() }
    }
  }

  @Test
  fun `an image is scaled to fit and centered`() {
    // A 400x200 image goes into a 300x300 component. The scale factor is min(300/400, 300/200) =
    // 0.75, which gives 300x150, centred with (300-150)/2 = 75 empty rows above it.
    val image = BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB).apply { createGraphics().apply { color = Color.RED; fillRect(0, 0, 400, 200) } }
    val canvas = BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB)
    ResizableImageComponent(ImageIcon(image)).apply { setSize(300, 300) }.paint(canvas.createGraphics())
    // Only the middle column is scanned; its red rows should run from 75 through 224.
    val painted = (0 until 300).filter { canvas.getRGB(150, it) == Color.RED.rgb }
    assertEquals(75 until 225, painted.first()..painted.last())
    // Red at column 0 on row 75 and at column 299 on row 224 shows the scaled image spans the full
    // width, from the top edge of the band to its bottom edge.
    assertEquals(Color.RED.rgb, canvas.getRGB(0, 75))
    assertEquals(Color.RED.rgb, canvas.getRGB(299, 224))
  }

  @Test
  fun `each trial page kind gives its shipped vision page, the error state none`() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    // single() makes the test fail unless exactly one provider is registered.
    val provider = TrialTabVisionContentProvider.EP_NAME.extensionList.single()
    // Every kind except TRIAL_ERROR must map to a resource named
    // trial/vision-<lowercase-words>.json that its class loader can read and that parses as a JSON
    // object with a title.
    for (kind in TrialPageKind.entries - TrialPageKind.TRIAL_ERROR) {
      val source = provider.getResource(kind) as ResourceContentSource
      assertTrue(source.path.matches(Regex("trial/vision-[a-z-]+\\.json")), source.path)
      val json = source.classLoader.getResource(source.path)!!.readText()
      assertTrue(JsonParser.parseString(json).asJsonObject.has("title"), source.path)
    }
    // TRIAL_EXPIRING_TODAY has no page of its own and reuses the ongoing-trial page.
    assertEquals("trial/vision-trial-ongoing.json", (provider.getResource(TrialPageKind.TRIAL_EXPIRING_TODAY) as ResourceContentSource).path)
    assertNull(provider.getResource(TrialPageKind.TRIAL_ERROR))
  }
}
