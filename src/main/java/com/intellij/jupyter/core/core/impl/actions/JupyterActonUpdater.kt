package com.intellij.jupyter.core.core.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Shows a notebook action enabled and visible when all its providers agree.
 */
class JupyterActonUpdater private constructor(private val providers: List<(AnAction, AnActionEvent) -> Boolean>) {
  class Builder(internal val providers: MutableList<(AnAction, AnActionEvent) -> Boolean>) {
    fun addEnabledAndVisibleProvider(provider: (AnAction, AnActionEvent) -> Boolean) {
      providers.add(provider)
    }
  }

  fun update(action: AnAction, event: AnActionEvent) {
    event.presentation.isEnabledAndVisible = providers.all { it(action, event) }
  }

  /** This updater's providers and those that [build] adds. */
  fun derive(build: Builder.() -> Unit): JupyterActonUpdater = JupyterActonUpdater(Builder(providers.toMutableList()).apply(build).providers)

  companion object {
    internal val BASE = JupyterActonUpdater(emptyList())
  }
}

fun getJupyterActionUpdater(): JupyterActonUpdater = JupyterActonUpdater.BASE
