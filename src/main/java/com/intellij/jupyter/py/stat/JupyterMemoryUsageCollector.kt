/*
 * Records two counter events for the variables view's memory features, each carrying whether the
 * feature was switched on or off. The event group and its fields are registered once, when the
 * object is first loaded.
 */
package com.intellij.jupyter.py.stat

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/** The usage events of the variables view's memory panel. */
object JupyterMemoryUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("jupyter.memory.usage", 1)
  private val ENABLED = EventFields.Boolean("enabled")
  private val PANEL_TOGGLED = GROUP.registerEvent("panel.toggled", ENABLED)
  private val VARIABLES_SIZE_TOGGLED = GROUP.registerEvent("variables.size.toggled", ENABLED)

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * The event is logged without a project.
   */
  fun logPanelToggled(enabled: Boolean) = PANEL_TOGGLED.log(null, enabled)

  fun logVariablesSizeToggled(enabled: Boolean) = VARIABLES_SIZE_TOGGLED.log(null, enabled)
}
