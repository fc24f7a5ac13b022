// Stand-in for the IDE platform's WSL run target: only what this project calls.
package com.intellij.execution.wsl.target

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.wsl.WSLDistribution

class WslTargetEnvironmentConfiguration(val distribution: WSLDistribution?) : TargetEnvironmentConfiguration()
