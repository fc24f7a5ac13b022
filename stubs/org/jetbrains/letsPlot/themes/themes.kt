// Stand-in for the chart library's themes: only what this project calls.
package org.jetbrains.letsPlot.themes

import org.jetbrains.letsPlot.intern.Feature

fun themeVoid(): Feature = object : Feature("theme", mapOf("name" to "void")) {}

/**
 * Four parameters only; the library's theme also takes axis and legend settings.
 */
fun theme(panelBackground: Map<String, Any?>? = null, panelGrid: Map<String, Any?>? = null, plotBackground: Map<String, Any?>? = null, plotMargin: List<Int>? = null): Feature =
  object : Feature("theme", mapOf("panel_background" to panelBackground, "panel_grid" to panelGrid, "plot_background" to plotBackground, "plot_margin" to plotMargin)) {}

fun elementRect(fill: Any? = null, color: Any? = null): Map<String, Any?> = mapOf("name" to "rect", "fill" to fill, "color" to color)

fun elementBlank(): Map<String, Any?> = mapOf("name" to "blank")
