// Stand-in for the IDE platform's usage collector registration: only what this project calls.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.openapi.extensions.ExtensionPointName

/** The bean of the statistics collector extension points: the collector's class name. */
class UsageCollectorBean {
  @JvmField
  var implementationClass: String? = null
}

object UsageCollectors {
  @JvmField
  val PROJECT_EP_NAME: ExtensionPointName<UsageCollectorBean> = ExtensionPointName("com.intellij.statistics.projectUsagesCollector")

  @JvmField
  val APPLICATION_EP_NAME: ExtensionPointName<UsageCollectorBean> = ExtensionPointName("com.intellij.statistics.applicationUsagesCollector")

  @JvmField
  val COUNTER_EP_NAME: ExtensionPointName<UsageCollectorBean> = ExtensionPointName("com.intellij.statistics.counterUsagesCollector")
}
