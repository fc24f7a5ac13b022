// Stand-in for the IDE platform's usage grouping rules: only what this project calls.
package com.intellij.usages.rules

import com.intellij.openapi.extensions.ExtensionPointName

interface UsageGroupingRuleProvider {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<UsageGroupingRuleProvider> = ExtensionPointName("com.intellij.usageGroupingRuleProvider")
  }
}
