// Stand-in for the inline completion framework's relevance filter: only what this project calls.
// A filter model service hands the completion filter the model provider for a language.
package com.intellij.ml.inline.completion.impl.relevance

enum class FilterModelState { UseDefault, UseVersion2, Disabled }

abstract class FilterModelService {
  abstract fun getModelProvider(): Any
}
