package com.intellij.ml.llm.javascript.completion.cloud.relevance.model

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

/**
 * JavaScript filter model service that picks the relevance model provider from the filter model state.
 */
internal class JSJetFilterModelService(filterModelState: FilterModelState) : FilterModelService() {
    /**
     * Chosen once at construction; later state changes don't affect this instance.
     */
    private val provider: JSRelevanceModelProvider = when (filterModelState) {
        FilterModelState.UseVersion2 -> JSInlineFilterModelProviderV2()
        // Disabled still gets the default provider, so this service always returns a usable
        // provider.
        FilterModelState.UseDefault, FilterModelState.Disabled -> JSInlineFilterModelProvider()
    }

    override fun getModelProvider(): JSRelevanceModelProvider {
        return provider
    }
}
