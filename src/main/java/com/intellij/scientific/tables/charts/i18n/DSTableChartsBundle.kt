/*
 * Looks up localized messages for the data table charts by key in the DSTableChartsBundle resource
 * bundle, formatting parameters into them.
 */
package com.intellij.scientific.tables.charts.i18n

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.DSTableChartsBundle"

object DSTableChartsBundle {
  private val bundle = DynamicBundle(DSTableChartsBundle::class.java, BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
