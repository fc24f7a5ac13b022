package com.intellij.scientific.tables.panel.actions

/** The views that the show actions switch a data table between (see DSShowChartTableUtils). */
abstract class DSShowBaseAction {
  enum class ViewPageType { TABLE, CHART, SPLIT }
}
