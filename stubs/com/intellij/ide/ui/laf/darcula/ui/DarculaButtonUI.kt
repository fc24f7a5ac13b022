// Stand-in for the IDE platform's DarculaButtonUI: only what this project calls.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaButtonUI {
  /** The client property that marks a default button. */
  const val DEFAULT_STYLE_KEY: String = "JButton.isDefault"
}
