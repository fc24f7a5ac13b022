// Stand-in for the chart library's rectangle layer: only what this project calls.
package org.jetbrains.letsPlot.geom

import org.jetbrains.letsPlot.intern.Feature

class RectMapping {
  var xmin: Any? = null
  var xmax: Any? = null
  var ymin: Any? = null
  var ymax: Any? = null
}

/**
 * Unlike the library's geomRect, this takes no alpha, size, stat or position parameters.
 */
class geomRect(data: Map<String, Any>? = null, showLegend: Boolean = true, color: Any? = null, fill: Any? = null, mapping: RectMapping.() -> Unit = {}) :
  Feature("layers", RectMapping().apply(mapping).let {
    mapOf("geom" to "rect", "data" to data, "show_legend" to showLegend, "color" to color, "fill" to fill,
          "mapping" to mapOf("xmin" to it.xmin, "xmax" to it.xmax, "ymin" to it.ymin, "ymax" to it.ymax))
  })
