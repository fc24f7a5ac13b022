package com.intellij.fullLine.php

import com.intellij.ml.llm.javascript.completion.cloud.relevance.model.JSInlineFilterModelProvider
import com.intellij.ml.llm.javascript.completion.cloud.relevance.model.JSInlineFilterModelProviderV2
import com.intellij.ml.llm.javascript.completion.cloud.relevance.model.JSJetFilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PhpExperimentConnectorTest {
  @Test
  fun `PHP gets the release and EAP groups as written`() {
    val (release, eap) = PhpExperimentConnector().connect("PHP")
    assertEquals("2025.1", release.version)
    assertEquals(true, release.enabled)
    assertEquals(1.0, release.userFraction)
    assertEquals(listOf(CommonExperiments.DefaultControl, PhpExperiments.FullLinePHPMultilineFilterModelV2), release.groups)
    assertNull(eap.version)
    assertNull(eap.enabled)
    assertEquals(listOf(CommonExperiments.FullLineLlama, CommonExperiments.FullLineLlama,
                        PhpExperiments.FullLinePHPMultiline, PhpExperiments.FullLinePHPMultiline), eap.groups)
  }

  @Test
  fun `JS filter model service gives the V2 provider only for UseVersion2`() {
    assertTrue(JSJetFilterModelService(FilterModelState.UseVersion2).getModelProvider() is JSInlineFilterModelProviderV2)
    for (state in listOf(FilterModelState.UseDefault, FilterModelState.Disabled)) {
      assertTrue(JSJetFilterModelService(state).getModelProvider() is JSInlineFilterModelProvider)
    }
  }
}
