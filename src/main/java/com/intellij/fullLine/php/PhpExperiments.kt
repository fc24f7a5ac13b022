/*
 * Defines the PHP full-line experiment variants. Each enum constant carries a numeric experiment
 * id and overrides two extension hooks: one picks the native LLaMA bundle on ModelSettings, and
 * the other tunes FullLineLanguageSettings, such as the filter model, the debounce timing and
 * multiline handling. The connector refers to these constants by name when it builds its
 * experiment groups.
 */
package com.intellij.fullLine.php

import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import org.jetbrains.completion.full.line.experiments.FullLineExperiment
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.FormatterType
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.jetbrains.completion.full.line.language.supporters.MultilinePostProcessorType

/**
 * The id is the first constructor argument, and the ids here are all distinct (61, 67, 92, 101,
 * 123, 124). fullLineEnabled defaults to true, and no constant overrides it.
 */
internal enum class PhpExperiments(
  override val id: Int,
  override val fullLineEnabled: Boolean = true
) : FullLineExperiment {

  /**
   * Debounce variant: the filter model is off and invocation is delayed by 50 ms.
   */
  FullLinePHP400MDebounce50(61) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.41-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Disabled
      inlineDebouncePolicy.delayBeforeInvocationMs = 50
    }
  },

  /**
   * Same as FullLinePHP400MDebounce50, plus a 150 ms minimum time before a suggestion is shown.
   */
  FullLinePHP400MDebounce50MinTime150(67) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.41-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Disabled
      inlineDebouncePolicy.delayBeforeInvocationMs = 50
      inlineDebouncePolicy.minTimeToShowMs = 150
    }
  },

  /**
   * Multiline variant with the SUITABLE policy, indent-based formatting and an empty
   * post-processor, with the filter model kept off.
   */
  FullLinePHPMultiline(92) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.42-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.Disabled
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  /**
   * Same multiline settings as FullLinePHPMultiline, but with the default filter model and a
   * different native bundle.
   */
  FullLinePHPMultilineFilterModel243(101) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.32-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseDefault
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },
  /**
   * Its language settings match FullLinePHPMultilineFilterModel243, so only the id and the native
   * bundle differ.
   */
  FullLinePHPMultilineFilterModel(123) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.42-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseDefault
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  },

  /**
   * Differs from FullLinePHPMultilineFilterModel only in selecting the version-2 filter model.
   * This is the variant the connector's release block uses.
   */
  FullLinePHPMultilineFilterModelV2(124) {
    override fun ModelSettings.modelSettingsSetup() {
      nativeLLaMAVersion = "0.1.42-native-llama-bundle"
    }

    override fun FullLineLanguageSettings.languageSettingsSetup() {
      filterModelState = FilterModelState.UseVersion2
      multilinePolicy = MultilinePolicyType.SUITABLE
      formatterType = FormatterType.Indents
      multilinePostProcessorType = MultilinePostProcessorType.Empty
    }
  };

  /**
   * This property is declared once for the whole enum, so every constant reports PHP as its target
   * language.
   */
  override val targetLanguageId: String? = "PHP"
}
