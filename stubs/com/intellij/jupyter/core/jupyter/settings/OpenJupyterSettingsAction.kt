// Stand-in for the notebook plug-in's OpenJupyterSettingsAction: its settings page is the host's
// UI, so it prints the page it would open.
package com.intellij.jupyter.core.jupyter.settings

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class OpenJupyterSettingsAction : AnAction("Jupyter Settings") {
  override fun actionPerformed(e: AnActionEvent) = println("[settings] Jupyter")
}
