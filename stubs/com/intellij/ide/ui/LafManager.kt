// Stand-in for the IDE platform's LafManager: only what this project calls. The theme is the Swing
// look and feel.
package com.intellij.ide.ui

import javax.swing.UIManager

class UIThemeLookAndFeelInfo(val name: String)

class LafManager private constructor() {
  val currentUIThemeLookAndFeel: UIThemeLookAndFeelInfo get() = UIThemeLookAndFeelInfo(UIManager.getLookAndFeel().name)

  companion object {
    private val INSTANCE = LafManager()

    @JvmStatic
    fun getInstance(): LafManager = INSTANCE
  }
}
