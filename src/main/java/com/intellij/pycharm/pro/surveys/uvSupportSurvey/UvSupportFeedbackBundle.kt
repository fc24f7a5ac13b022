/*
 * Resolves uv survey texts from the messages.UvSupportFeedbackBundle resource bundle and fills
 * placeholders from params; PropertyKey lets the IDE check each key against that bundle.
 */
package com.intellij.pycharm.pro.surveys.uvSupportSurvey

import com.intellij.DynamicBundle
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

@NlsSafe
private const val BUNDLE = "messages.UvSupportFeedbackBundle"

internal object UvSupportFeedbackBundle {
  private val bundle = DynamicBundle(UvSupportFeedbackBundle::class.java, BUNDLE)

  @Nls
  fun message(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any,
  ): String = bundle.getMessage(key, *params)
}
