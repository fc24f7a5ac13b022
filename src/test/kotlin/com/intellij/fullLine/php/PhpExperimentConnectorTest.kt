/*
 * Checks how full-line completion experiments are set up for PHP and which JavaScript filter model
 * provider is chosen. The first test starts a light host and asks the experiment connector for
 * each language's groups. A language without a registered connector gets none, and PHP gets a
 * release entry and an EAP entry. The second test builds the filter service directly from a state,
 * without a host.
 */
package com.intellij.fullLine.php

import com.intellij.idea.TestHost
import com.intellij.ml.llm.javascript.completion.cloud.relevance.model.JSInlineFilterModelProvider
import com.intellij.ml.llm.javascript.completion.cloud.relevance.model.JSInlineFilterModelProviderV2
import com.intellij.ml.llm.javascript.completion.cloud.relevance.model.JSJetFilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import java.nio.file.Files
import org.jetbrains.completion.full.line.experiments.CommonExperiments
import org.jetbrains.completion.full.line.experiments.FullLineExperimentConnector
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PhpExperimentConnectorTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `the framework gets PHP's release and EAP groups from the connector registered for PHP`() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    // JavaScript has no connector, so its list is empty.
    assertEquals(emptyList<Any>(), FullLineExperimentConnector.experimentsFor("JavaScript"))
    // PHP gives exactly two entries, destructured as release, then EAP.
    val (release, eap) = FullLineExperimentConnector.experimentsFor("PHP")
    assertEquals("PHP", release.languageId)
    assertEquals("2025.1", release.version)
    assertEquals(true, release.enabled)
    // The release entry covers every user and pairs the default control group with the V2 filter
    // model.
    assertEquals(1.0, release.userFraction)
    assertEquals(listOf(CommonExperiments.DefaultControl, PhpExperiments.FullLinePHPMultilineFilterModelV2), release.groups)
    // The EAP entry sets neither version nor enabled, and lists each of its two groups twice.
    assertNull(eap.version)
    assertNull(eap.enabled)
    assertEquals(listOf(CommonExperiments.FullLineLlama, CommonExperiments.FullLineLlama,
                        PhpExperiments.FullLinePHPMultiline, PhpExperiments.FullLinePHPMultiline), eap.groups)
  }

  @Test
  fun `JS filter model service gives the V2 provider only for UseVersion2`() {
    assertTrue(JSJetFilterModelService(FilterModelState.UseVersion2).getModelProvider() is JSInlineFilterModelProviderV2)
    // UseDefault and Disabled both fall back to the first provider.
    for (state in listOf(FilterModelState.UseDefault, FilterModelState.Disabled)) {
      assertTrue(JSJetFilterModelService(state).getModelProvider() is JSInlineFilterModelProvider)
    }
  }
}
