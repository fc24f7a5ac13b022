// Stand-in for the IDE platform's ToolbarLayoutStrategy: only what this project calls. Nothing is
// laid out here.
package com.intellij.openapi.actionSystem.toolbarLayout

interface ToolbarLayoutStrategy {
  companion object {
    @JvmField
    val NOWRAP_STRATEGY: ToolbarLayoutStrategy = object : ToolbarLayoutStrategy {}
  }
}
