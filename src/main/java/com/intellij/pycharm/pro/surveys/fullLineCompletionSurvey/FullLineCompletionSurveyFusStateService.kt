/*
 * An application-wide flag that reads false until it is first set and stays true afterwards.
 */
package com.intellij.pycharm.pro.surveys.fullLineCompletionSurvey

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Whether full-line completion was ever used, kept in the application's properties.
 */
@Service(Service.Level.APP)
internal class FullLineCompletionSurveyFusStateService {
  val isFullLineCompletionUsed: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(USED_KEY)

  /**
   * Stores true; a second call changes nothing, and no code in this class sets the flag back to
   * false.
   */
  fun markFullLineCompletionUsed() {
    PropertiesComponent.getInstance().setValue(USED_KEY, true)
  }

  companion object {
    private const val USED_KEY = "pycharm.full.line.completion.used"

    /**
     * One shared instance for the whole application.
     */
    fun getInstance(): FullLineCompletionSurveyFusStateService = service()
  }
}
