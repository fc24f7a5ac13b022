// Stand-in for the IDE platform's Kotlin UI DSL: only what this project calls. A panel's rows are
// real Swing panels laid out top to bottom; a cell holds a real Swing component; alignment and
// gaps are not laid out.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

enum class AlignY { TOP, CENTER, BOTTOM, FILL }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Panel(private val container: JPanel) {
  init {
    container.layout = BoxLayout(container, BoxLayout.Y_AXIS)
  }

  fun row(init: Row.() -> Unit): Row = Row().also { container.add(it.component); it.init() }

  fun align(align: AlignY): Panel = this
}

class Row {
  val component: JPanel = JPanel(FlowLayout(FlowLayout.LEFT))

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  fun text(text: String): Cell<JEditorPane> = cell(JEditorPane("text/plain", text).apply { isEditable = false })

  fun panel(init: Panel.() -> Unit): Panel = Panel(JPanel().also { component.add(it) }).apply(init)

  private fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { this.component.add(component) }
}

class Cell<T : JComponent>(val component: T) {
  fun align(align: AlignY): Cell<T> = this

  fun customize(customGaps: UnscaledGaps): Cell<T> = this
}
