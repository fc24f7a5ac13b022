// Stand-in for the IDE platform's Kotlin UI DSL: only what this project calls. A panel's rows are
// real Swing panels laid out top to bottom; a cell holds a real Swing component; alignment and
// gaps are not laid out.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

interface Align {
  companion object {
    @JvmField
    val CENTER: Align = AlignY.CENTER
  }
}

enum class AlignY : Align { TOP, CENTER, BOTTOM, FILL }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Panel(private val container: JPanel) {
  init {
    container.layout = BoxLayout(container, BoxLayout.Y_AXIS)
  }

  fun row(init: Row.() -> Unit): Row = Row().also { container.add(it.component); it.init() }

  fun align(align: Align): Panel = this
}

class Row {
  val component: JPanel = JPanel(FlowLayout(FlowLayout.LEFT))

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  fun text(text: String): Cell<JEditorPane> = cell(JEditorPane("text/plain", text).apply { isEditable = false })

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /** A link as a plain button. */
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(action) })

  fun resizableRow(): Row = this

  fun panel(init: Panel.() -> Unit): Panel = Panel(JPanel().also { component.add(it) }).apply(init)

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { this.component.add(component) }
}

class Cell<T : JComponent>(val component: T) {
  fun align(align: Align): Cell<T> = this

  fun customize(customGaps: UnscaledGaps): Cell<T> = this
}
