package com.intellij.jupyter.core.premium

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.util.PlatformUtils

/**
 * Re-evaluated on every read, as a getter. Frontend mode, IntelliJ IDEA Ultimate, PyCharm Pro and
 * unit-test mode all permit Jupyter.
 */
internal val isJupyterPermittingEnvironment: Boolean
  get() = IdeProductMode.isFrontend() || PlatformUtils.isIdeaUltimate() || PlatformUtils.isPyCharmPro() || ApplicationManager.getApplication().isUnitTestMode

internal val isCommunityOrFreeTier: Boolean
  get() = PlatformUtils.isCommunityEdition()

private val notebookLanguagesAvailableEverywhere: Set<String> = setOf(
  "kotlin"
)

// A notebook without a language name is never permitted.
internal fun JupyterFeatureAvailabilityContext.isPermittedLanguage(): Boolean {
  // The name is lowercased before lookup, so "Kotlin" and "kotlin" both match.
  return notebookLanguagesAvailableEverywhere.contains(notebookFile.notebookOrNull?.languageInfo?.name?.lowercase())
}

/**
 * Each read builds a new checker and context around this file.
 */
val BackedNotebookVirtualFile.jupyterFeatureAvailabilityChecker: JupyterFeatureAvailabilityChecker
  get() = JupyterFeatureAvailabilityChecker(JupyterFeatureAvailabilityContext(this))

/**
 * Whether notebooks are available for the file: where the environment permits them, or for a
 * notebook language available everywhere.
 */
class JupyterFeatureAvailabilityChecker(private val context: JupyterFeatureAvailabilityContext) {
  fun isAvailable(): Boolean = isJupyterPermittingEnvironment || context.isPermittedLanguage()
}
