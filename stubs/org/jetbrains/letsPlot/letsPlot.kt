// Stand-in for the chart library's plot builder: only what this project calls.
package org.jetbrains.letsPlot

import org.jetbrains.letsPlot.intern.Plot

fun letsPlot(): Plot = Plot(emptyList())
