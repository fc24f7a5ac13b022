// Stand-in for the full-line completion plug-in's language settings: only what this project calls.
package org.jetbrains.completion.full.line.language.supporters

import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

enum class FormatterType { Default, Indents }

enum class MultilinePostProcessorType { Default, Empty }

class InlineDebouncePolicy {
  var delayBeforeInvocationMs: Int = 0
  var minTimeToShowMs: Int = 0
}

class FullLineLanguageSettings {
  var filterModelState: FilterModelState = FilterModelState.UseDefault
  val inlineDebouncePolicy = InlineDebouncePolicy()
  var multilinePolicy: MultilinePolicyType = MultilinePolicyType.NONE
  var formatterType: FormatterType = FormatterType.Default
  var multilinePostProcessorType: MultilinePostProcessorType = MultilinePostProcessorType.Default
}
