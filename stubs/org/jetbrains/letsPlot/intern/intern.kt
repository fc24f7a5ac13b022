// Stand-in for the chart library's plot model: only what this project calls. A plot is its
// features; its spec is a map of its layers, scales, coordinates and theme.
package org.jetbrains.letsPlot.intern

abstract class Feature(internal val kind: String, internal val spec: Map<String, Any?>)

class Plot internal constructor(private val features: List<Feature>) {
  operator fun plus(feature: Feature): Plot = Plot(features + feature)

  internal fun spec(): MutableMap<String, Any> = mutableMapOf<String, Any>("kind" to "plot").also { spec ->
    features.groupBy { it.kind }.forEach { (kind, features) -> spec[kind] = features.map { it.spec.toMutableMap() }.toMutableList() }
  }
}

fun toSpec(plot: Plot): MutableMap<String, Any> = plot.spec()
