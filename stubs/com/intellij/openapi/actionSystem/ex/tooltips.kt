// Stand-in for the IDE platform's action tooltip extras: only what this project calls.
package com.intellij.openapi.actionSystem.ex

import javax.swing.JComponent

interface TooltipDescriptionProvider

interface TooltipLinkProvider {
  fun getTooltipLink(owner: JComponent?): TooltipLink?

  class TooltipLink(val tooltip: String, val action: () -> Unit)
}
