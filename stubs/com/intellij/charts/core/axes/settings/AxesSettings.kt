// Stand-in for the chart library's axes settings: only what this project calls.
package com.intellij.charts.core.axes.settings

class AxesSettings
