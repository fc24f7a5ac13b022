/*
 * Localized strings for the full-line completion feedback survey, looked up by key in
 * messages.FullLineCompletionFeedbackBundle with non-null params filled in.
 */
package com.intellij.pycharm.pro.surveys.fullLineCompletionSurvey

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.FullLineCompletionFeedbackBundle"

internal object FullLineCompletionFeedbackBundle {
  private val bundle = DynamicBundle(FullLineCompletionFeedbackBundle::class.java, BUNDLE)

  @Nls
  fun message(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any,
  ): String = bundle.getMessage(key, *params)
}
