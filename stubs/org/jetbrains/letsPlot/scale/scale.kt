// Stand-in for the chart library's position scales: only what this project calls.
package org.jetbrains.letsPlot.scale

import org.jetbrains.letsPlot.intern.Feature

/**
 * Both scales drop breaks, labels and lablim, which Lets-Plot keeps in its scale spec.
 */
fun scaleXContinuous(name: String?, breaks: List<Number>?, labels: List<String>?, lablim: Int?, limits: Pair<Number?, Number?>?, expand: List<Number>?): Feature =
  scale("x", name, limits, expand)

fun scaleYContinuous(name: String?, breaks: List<Number>?, labels: List<String>?, lablim: Int?, limits: Pair<Number?, Number?>?, expand: List<Number>?): Feature =
  scale("y", name, limits, expand)

private fun scale(aesthetic: String, name: String?, limits: Pair<Number?, Number?>?, expand: List<Number>?): Feature =
  object : Feature("scales", mapOf("aesthetic" to aesthetic, "name" to name, "limits" to limits?.toList(), "expand" to expand)) {}
