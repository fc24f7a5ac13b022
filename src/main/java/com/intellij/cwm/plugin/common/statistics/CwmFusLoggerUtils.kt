/*
 * Maps an RdUserModel to the statistics user value built from its client id.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.platform.split.statistics.CwmFusUserModel
import com.jetbrains.codeWithMe.model.RdUserModel

fun RdUserModel.toFusValue() = CwmFusUserModel(this.userId.clientIdValue)
