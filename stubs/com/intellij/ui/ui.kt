// Stand-in for the IDE platform's UI helpers: only what this project calls. A Got It balloon prints
// its header and text when shown; a hyperlink label tells its listeners of each mouse click.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = Registry.`is`("ide.experimental.ui", true)
}

class GotItTextBuilder {
  /**
   * The action is dropped and the plain text returned, whereas the platform's builder turns it
   * into a link that runs the action.
   */
  fun link(text: String, action: () -> Unit): String = text
}

class GotItComponentBuilder(private val text: String) {
  private var header = ""

  constructor(textSupplier: GotItTextBuilder.() -> String) : this(GotItTextBuilder().textSupplier())

  fun withHeader(header: String): GotItComponentBuilder = apply { this.header = header }

  /**
   * Ignored here, as are onButtonClick and showButton, whereas the platform's Got It builder
   * applies them to the balloon's button.
   */
  fun withButtonLabel(label: String): GotItComponentBuilder = this

  fun onButtonClick(action: () -> Unit): GotItComponentBuilder = this

  fun showButton(show: Boolean): GotItComponentBuilder = this

  fun build(parentDisposable: Disposable, additionalSettings: BalloonBuilder.() -> Unit): Balloon =
    BalloonBuilder("[balloon] $header: $text").apply(additionalSettings).createBalloon()
}

class HyperlinkLabel(text: String) : JLabel(text) {
  fun addHyperlinkListener(listener: HyperlinkListener) = addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) = listener.hyperlinkUpdate(HyperlinkEvent(this@HyperlinkLabel, HyperlinkEvent.EventType.ACTIVATED, null))
  })
}

class HintHint(editor: Editor, point: Point) {
  val targetPoint: RelativePoint = RelativePoint(editor.contentComponent, point)
}
