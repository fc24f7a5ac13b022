/*
 * Shared logger for this package, registered under the PyDapLogHandler category.
 */
package com.intellij.python.dap

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

internal val LOG: Logger = logger<PyDapLogHandler>()
