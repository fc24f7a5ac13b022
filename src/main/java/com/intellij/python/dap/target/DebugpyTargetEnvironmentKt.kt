/*
 * Factory function that wraps an SDK in a new DebugpyTargetEnvironment.
 */
package com.intellij.python.dap.target

import com.intellij.openapi.projectRoots.Sdk

internal fun debugpyTargetFor(sdk: Sdk): DebugpyTargetEnvironment = DebugpyTargetEnvironment(sdk)
