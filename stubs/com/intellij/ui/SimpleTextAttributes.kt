// Stand-in for the IDE platform's SimpleTextAttributes: only what this project calls.
package com.intellij.ui

class SimpleTextAttributes(val style: Int) {
  companion object {
    @JvmField
    val REGULAR_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(0)
  }
}

/** Text put together in fragments. */
interface ColoredTextContainer {
  fun append(fragment: String, attributes: SimpleTextAttributes)
}
