// Stand-in for the chart library's chart page: only what this project calls. The chart library
// is not here: the page holds its settings and data frame, and its component draws nothing.
package com.intellij.charts.core

import com.intellij.charts.core.settings.ChartSettings
import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.settings.SeriesSettingsPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import javax.swing.JComponent
import javax.swing.JPanel

val CHART_PAGE_DATA_KEY: DataKey<ChartPage> = DataKey.create("CHART_PAGE_DATA_KEY")

class ChartPage(val settings: ChartSettings, val mode: SeriesSettingsPanel.Mode) : Disposable {
  val component: JComponent = JPanel()
  var dataFrame: DataFrame? = null
    private set

  fun assignDataFrame(dataFrame: DataFrame) {
    this.dataFrame = dataFrame
  }

  override fun dispose() {}
}
