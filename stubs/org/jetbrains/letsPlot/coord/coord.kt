// Stand-in for the chart library's coordinate systems: only what this project calls.
package org.jetbrains.letsPlot.coord

import org.jetbrains.letsPlot.intern.Feature

fun coordCartesian(): Feature = object : Feature("coord", mapOf("name" to "cartesian")) {}
