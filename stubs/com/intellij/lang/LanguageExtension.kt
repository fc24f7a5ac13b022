// Stand-in for the IDE platform's LanguageExtension: only what this project calls. The extension
// for a language is the one registered with the language's id (or a base language's) as its
// "language" attribute.
package com.intellij.lang

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.ExtensionPointImpl

open class LanguageExtension<T>(private val epName: String) {
  fun forLanguage(language: Language): T? {
    val app = ApplicationManager.getApplication()
    val point = app.extensionArea.getExtensionPoint<T>(epName) as ExtensionPointImpl<T>
    return generateSequence(language) { it.baseLanguage }.firstNotNullOfOrNull { l ->
      point.adapters.firstOrNull { it.attributes["language"] == l.id }?.createInstance<T>(app)
    }
  }
}
