// Stand-in for the IDE platform's combo boxes: only what this project calls. Plain Swing.
package com.intellij.openapi.ui

import java.awt.Component
import javax.swing.ComboBoxEditor
import javax.swing.JComboBox
import javax.swing.JTextField

open class ComboBox<E> : JComboBox<E>() {
  @Suppress("UNCHECKED_CAST")
  val item: E get() = selectedItem as E
}

/** An editor whose component is a text field. */
open class FixedComboBoxEditor : ComboBoxEditor {
  private val field = JTextField()

  override fun getEditorComponent(): Component = field

  override fun setItem(anObject: Any?) {
    field.text = anObject?.toString().orEmpty()
  }

  override fun getItem(): Any = field.text

  override fun selectAll() = field.selectAll()

  override fun addActionListener(l: java.awt.event.ActionListener) = field.addActionListener(l)

  override fun removeActionListener(l: java.awt.event.ActionListener) = field.removeActionListener(l)
}
