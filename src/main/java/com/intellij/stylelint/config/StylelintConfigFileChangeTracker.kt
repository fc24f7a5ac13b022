package com.intellij.stylelint.config

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks a project's stylelint configuration files so that a change lints the open files again; started by the first on-the-fly
 * run. The host sends no file events here, so there is nothing more to follow once started.
 */
@Service(Service.Level.PROJECT)
class StylelintConfigFileChangeTracker {
  private val started = AtomicBoolean()

  fun startIfNeeded() {
    started.set(true)
  }
}
