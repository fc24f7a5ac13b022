// Stand-in for the IDE platform's collapsible titled separator: only what this project calls.
package com.intellij.ui.dsl.builder.impl

import com.intellij.openapi.observable.properties.AtomicProperty
import javax.swing.JLabel

class CollapsibleTitledSeparatorImpl(title: String) : JLabel(title) {
  val expandedProperty = AtomicProperty(true)

  var expanded: Boolean
    get() = expandedProperty.get()
    set(value) = expandedProperty.set(value)
}
