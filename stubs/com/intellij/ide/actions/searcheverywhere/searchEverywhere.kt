// Stand-in for the IDE platform's Search Everywhere contributors: only what this project calls.
package com.intellij.ide.actions.searcheverywhere

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Empty here, unlike the platform's factory, which creates contributors for searches.
 */
interface SearchEverywhereContributorFactory<I : Any>

interface SearchEverywhereContributor<I : Any> {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SearchEverywhereContributorFactory<*>> = ExtensionPointName("com.intellij.searchEverywhereContributor")
  }
}

class ClassSearchEverywhereContributor {
  class Factory : SearchEverywhereContributorFactory<Any>
}

class SymbolSearchEverywhereContributor {
  class Factory : SearchEverywhereContributorFactory<Any>
}

class FileSearchEverywhereContributorFactory : SearchEverywhereContributorFactory<Any>
