package com.intellij.ml.llm.javascript.completion.cloud.relevance.model

/**
 * The relevance (filter) model that JavaScript inline completion uses; [JSJetFilterModelService] picks one by the filter
 * model state.
 */
internal sealed class JSRelevanceModelProvider(val version: Int)

internal class JSInlineFilterModelProvider : JSRelevanceModelProvider(1)

internal class JSInlineFilterModelProviderV2 : JSRelevanceModelProvider(2)
