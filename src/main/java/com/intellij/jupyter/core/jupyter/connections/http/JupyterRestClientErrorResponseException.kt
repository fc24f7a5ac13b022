package com.intellij.jupyter.core.jupyter.connections.http

/** The server answered a REST request with an error status. */
class JupyterRestClientErrorResponseException(val statusCode: Int, message: String?) : Exception(message)
