/*
 * Declares the PHP full-line experiment plan. connect passes this connector and the language id to
 * the experiments builder, which turns a release block and an eap block into the list of raw
 * experiment data.
 */
package com.intellij.fullLine.php

import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperimentConnector
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.jetbrains.completion.full.line.experiments.eap
import org.jetbrains.completion.full.line.experiments.experiments
import org.jetbrains.completion.full.line.experiments.release

class PhpExperimentConnector : FullLineExperimentConnector {
  override fun connect(languageId: String): List<RawFullLineExperimentData> = experiments(this, languageId) {
   release("2025.1") {
     enabled = true
     // A fraction of 1.0 puts the whole user population into the release experiment.
     userFraction = 1.0
     // The release groups pair the common default control with the PHP multiline variant that uses
     // the version-2 filter model.
     groups = listOf(
       CommonExperiments.DefaultControl,
       PhpExperiments.FullLinePHPMultilineFilterModelV2
     )
   }

    // Unlike the release block, this block sets only the group list.
    eap {
      groups = listOf(
        CommonExperiments.FullLineLlama,
        CommonExperiments.FullLineLlama,
        PhpExperiments.FullLinePHPMultiline,
        PhpExperiments.FullLinePHPMultiline
      )
    }
  }
}
