package com.intellij.jupyter.core.jupyter.connections

import com.intellij.openapi.projectRoots.Sdk

/** What a notebook server is started or reached with: the interpreter and the connection configuration. */
data class JupyterConnectionParameters(val sdk: Sdk?, val configId: String)
