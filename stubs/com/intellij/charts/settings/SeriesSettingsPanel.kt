// Stand-in for the chart library's series settings panel: only what this project calls.
package com.intellij.charts.settings

class SeriesSettingsPanel {
  enum class Mode { WITHOUT_COLUMNS_LIST }
}
