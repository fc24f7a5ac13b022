/*
 * Names a server by its interpreter and configuration id, and is compared by value.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.openapi.projectRoots.Sdk

data class JupyterServerKey(val sdk: Sdk?, val configId: String)
