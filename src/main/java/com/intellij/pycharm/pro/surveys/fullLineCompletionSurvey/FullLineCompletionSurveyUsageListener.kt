package com.intellij.pycharm.pro.surveys.fullLineCompletionSurvey

import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType

/**
 * Records that the user has used FLCC at least once.
 */
private class FullLineCompletionSurveyUsageListener : InlineCompletionEventAdapter {

  /**
   * Called when a proposed FLCC completion is shown to the user.
   * Usage is recorded only when the shown suggestion has non-empty text.
   */
  override fun onShow(event: InlineCompletionEventType.Show) {
    // Suggestions with empty text don't count as usage, so a blank proposal never makes the user
    // eligible.
    if (event.element.text.isNotEmpty()) {
      FullLineCompletionSurveyFusStateService.getInstance().markFullLineCompletionUsed()
    }
  }
}
