/*
 * Declares the usage-statistics group for the AI toolkit helper and registers its events, each
 * with the fields it carries. Callers log through the public event ids; the promo panel logs
 * installButtonClicked when Install is pressed and pluginInstalled in the install callback.
 * Everything is registered on GROUP when the object is initialised, and getGroup hands that same
 * group to the statistics framework.
 */
package com.intellij.pycharm.pro.customization.aitoolkit

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object AiToolkitHelperPluginCollector : CounterUsagesCollector() {
  /**
   * The second argument is the group's version number.
   */
  private val GROUP = EventLogGroup("aitoolkit.helperPlugin", 4)

  private val LIBRARY_IMPORT: StringEventField = EventFields.String("library_import", listOf("langgraph", "langchain"))
  /**
   * The list gives the allowed values for this field.
   */
  private val SKIP_REASON = EventFields.String(
    "skip_reason", listOf(
      "dont_show_again",
      "non_ai_project",
      "plugin_already_installed",
      "marketing_is_already_visible",
      "free_tier",
      "experiment_disabled_langgraph",
      "experiment_disabled_langchain",
      "unsupported_executor"
    )
  )
  private val EXPERIMENT_ENABLED_FIELD: BooleanEventField = EventFields.Boolean("experiment_enabled")

  /**
   * One-field events are logged as log(project, value), where value is one of the library names
   * above or null.
   */
  val projectOfInterestDetected: EventId1<String?> = GROUP.registerEvent("project.ai.detected", LIBRARY_IMPORT)
  val runClicked: EventId1<Boolean> = GROUP.registerEvent("project.run", EXPERIMENT_ENABLED_FIELD)
  val installButtonClicked: EventId = GROUP.registerEvent("toolwindow.install.button.clicked")
  val noThanksButtonClicked: EventId = GROUP.registerEvent("toolwindow.noThanks.button.clicked")
  val pluginInstalled: EventId = GROUP.registerEvent("plugin.installed")
  val marketingSkipped: EventId1<String?> = GROUP.registerEvent("marketing.skipped", SKIP_REASON)

  override fun getGroup(): EventLogGroup = GROUP
}
