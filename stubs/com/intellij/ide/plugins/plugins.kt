// Stand-in for the IDE platform's plug-in loading: only what this project calls. There are no
// other plug-ins to load here: the product moves through its loading modes, and a reload has
// nothing to add or remove.
package com.intellij.ide.plugins

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

abstract class ProductLoadingStrategy {
  /** Moves to the light mode with a connection to a host; false when already there or past it. */
  abstract fun advanceToLightWithRdConnectionMode(): Boolean

  /** Moves to the full frontend mode; false when already there. */
  abstract fun advanceToFrontendMode(): Boolean

  companion object {
    @JvmStatic
    fun getStrategy(): ProductLoadingStrategy = ApplicationManager.getApplication().getService(ProductLoadingStrategy::class.java)
  }
}

class StandInProductLoadingStrategy : ProductLoadingStrategy() {
  enum class Mode { LIGHT, LIGHT_WITH_RD_CONNECTION, FRONTEND }

  @Volatile
  var mode: Mode = Mode.LIGHT
    private set

  private fun advanceTo(target: Mode): Boolean = synchronized(this) {
    if (mode >= target) return false
    mode = target
    true
  }

  override fun advanceToLightWithRdConnectionMode(): Boolean = advanceTo(Mode.LIGHT_WITH_RD_CONNECTION)

  override fun advanceToFrontendMode(): Boolean = advanceTo(Mode.FRONTEND)
}

object DynamicPlugins {
  /** Loads and unloads the given plug-ins; with nothing to do, succeeds. */
  @JvmStatic
  fun reconfigure(project: Project?, pluginsToLoad: List<Any>, pluginsToUnload: List<Any>, onError: () -> Any?): Boolean = true
}
