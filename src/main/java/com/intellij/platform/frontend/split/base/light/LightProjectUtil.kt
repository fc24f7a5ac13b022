/*
 * Switches the product's loading strategy to another mode, then reloads plugins in place under a
 * blocking modal progress. Both ensure methods ask the strategy to advance first and return
 * without reloading when it answers false. The frontend variant also reports the reload as the
 * PLUGINS_LOADED transition phase on the application message bus.
 */
package com.intellij.platform.frontend.split.base.light

import com.intellij.ide.IdeBundle
import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.ide.plugins.ProductLoadingStrategy
import com.intellij.internal.statistic.SmartModeTransitionPhase
import com.intellij.internal.statistic.SmartModeTransitionPhaseListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object LightProjectUtil {
  private val logger = logger<LightProjectUtil>()
  /**
   * Reloads only when the strategy accepts the switch to light-with-rd-connection mode; a false
   * answer makes the call a no-op.
   */
  fun ensureFrontendConnectionPluginIsLoaded(project: Project?) {
    if (!ProductLoadingStrategy.getStrategy().advanceToLightWithRdConnectionMode()) {
      return
    }
    logger.debug("Loading frontend connection modules")
    reloadPlugins(project)

    logger.debug("Loaded frontend connection modules")
  }

  fun ensureFrontendPluginIsLoaded(project: Project?) {
    val strategy = ProductLoadingStrategy.getStrategy()
    if (!strategy.advanceToFrontendMode()) {
      return
    }
    // phaseStarted goes out before the reload and phaseFinished after it, so listeners see the
    // phase bracket the whole reload.
    val publisher = getTransitionPhasePublisher()
    publisher.phaseStarted(SmartModeTransitionPhase.PLUGINS_LOADED)
    logger.debug("Loading frontend impl modules")

    reloadPlugins(project)

    logger.debug("Loaded frontend impl modules")
    publisher.phaseFinished(SmartModeTransitionPhase.PLUGINS_LOADED)
  }

  fun loadFrontendSplitPlugins(project: Project?) {
    // The property is cleared before the reload, so the reconfigure below runs without it set.
    System.clearProperty("idea.load.plugins.id")
    logger.debug("Loading frontend plugins")
    reloadPlugins(project)
    logger.debug("Loaded frontend plugins")
  }

  fun reloadPlugins(project: Project? = null): Boolean {
    val title = IdeBundle.message("modal.progress.title.loading.plugins")
    // A null project, or one for which ModalTaskOwner.project gives null, falls back to a guessed
    // owner.
    val owner = if(project != null) (ModalTaskOwner.project(project) ?: ModalTaskOwner.guess()) else ModalTaskOwner.guess()
    return runWithModalProgressBlocking(owner = owner, title = title ) {
      DynamicPlugins.reconfigure(project, emptyList(), emptyList()) { null }
    }
  }

  private fun getTransitionPhasePublisher(): SmartModeTransitionPhaseListener {
    return ApplicationManager.getApplication().messageBus.syncPublisher(SmartModeTransitionPhaseListener.TOPIC)
  }

  val rdLightProjectPathKey: Key<Path> = Key.create("rd.project.lightProject.path")
}
