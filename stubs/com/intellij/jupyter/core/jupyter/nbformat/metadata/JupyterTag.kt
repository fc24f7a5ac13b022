// Stand-in for the notebook plug-in's cell tag: only what this project calls.
package com.intellij.jupyter.core.jupyter.nbformat.metadata

data class JupyterTag(val name: String)
