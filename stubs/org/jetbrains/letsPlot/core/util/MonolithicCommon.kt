// Stand-in for the chart library's spec processing: only what this project calls. The raw spec is
// taken as it is.
package org.jetbrains.letsPlot.core.util

object MonolithicCommon {
  fun processRawSpecs(rawSpec: MutableMap<String, Any>, frontendOnly: Boolean): Map<String, Any> = rawSpec
}
