// Stand-in for the Python plug-in's completion variant: only what this project calls.
package com.jetbrains.python.console.pydev

data class PydevCompletionVariant(val name: String, val description: String, val args: String, val type: Int)
