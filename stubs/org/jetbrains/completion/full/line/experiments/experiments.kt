// Stand-in for the full-line completion plug-in's experiment framework: only what this project calls.
// A connector lists, per release and for EAP builds, the experiment groups of one language; the
// framework finds it on its extension point by the language's id (the "language" attribute).
package org.jetbrains.completion.full.line.experiments

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.ExtensionPointImpl
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

interface FullLineExperiment {
  val id: Int
  val fullLineEnabled: Boolean
  val targetLanguageId: String? get() = null

  fun ModelSettings.modelSettingsSetup() {}

  fun FullLineLanguageSettings.languageSettingsSetup() {}
}

enum class CommonExperiments(override val id: Int, override val fullLineEnabled: Boolean = true) : FullLineExperiment {
  DefaultControl(0),
  FullLineLlama(1),
}

interface FullLineExperimentConnector {
  fun connect(languageId: String): List<RawFullLineExperimentData>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FullLineExperimentConnector> = ExtensionPointName("org.jetbrains.completion.full.line.experimentConnector")

    /** The experiment setups that the connectors registered for the language give. */
    fun experimentsFor(languageId: String): List<RawFullLineExperimentData> {
      val app = ApplicationManager.getApplication()
      return (EP_NAME.point as ExtensionPointImpl<FullLineExperimentConnector>).adapters
        .filter { it.attributes["language"] == languageId }
        .flatMap { it.createInstance<FullLineExperimentConnector>(app).connect(languageId) }
    }
  }
}

/** One release's (or, with [version] null, the EAP builds') experiment setup. */
data class RawFullLineExperimentData(
  val languageId: String,
  val version: String?,
  val enabled: Boolean?,
  val userFraction: Double?,
  val groups: List<FullLineExperiment>,
)

class ExperimentDataBuilder {
  var enabled: Boolean? = null
  var userFraction: Double? = null
  var groups: List<FullLineExperiment> = emptyList()
}

class ExperimentsBuilder(private val languageId: String) {
  internal val data = mutableListOf<RawFullLineExperimentData>()

  internal fun add(version: String?, setup: ExperimentDataBuilder.() -> Unit) {
    val builder = ExperimentDataBuilder().apply(setup)
    data += RawFullLineExperimentData(languageId, version, builder.enabled, builder.userFraction, builder.groups)
  }
}

fun ExperimentsBuilder.release(version: String, setup: ExperimentDataBuilder.() -> Unit) = add(version, setup)

fun ExperimentsBuilder.eap(setup: ExperimentDataBuilder.() -> Unit) = add(null, setup)

fun experiments(connector: FullLineExperimentConnector, languageId: String, setup: ExperimentsBuilder.() -> Unit): List<RawFullLineExperimentData> =
  ExperimentsBuilder(languageId).apply(setup).data
