// Stand-in for the notebook plug-in's cell types: only what this project calls.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

enum class JupyterCellType(val jsonName: String) { CODE("code"), MARKDOWN("markdown"), RAW("raw"), SQL("sql") }

class JupyterCellTypeProvider private constructor(val jupyterCellType: JupyterCellType) {
  companion object {
    private val providers = JupyterCellType.entries.associateWith { JupyterCellTypeProvider(it) }

    fun providerByType(type: JupyterCellType): JupyterCellTypeProvider = providers.getValue(type)
  }
}
