// Stand-in for the IDE platform's UsageGroupingRuleProviderImpl: only what this project calls.
package com.intellij.usages.impl

import com.intellij.usages.rules.UsageGroupingRuleProvider

open class UsageGroupingRuleProviderImpl : UsageGroupingRuleProvider
