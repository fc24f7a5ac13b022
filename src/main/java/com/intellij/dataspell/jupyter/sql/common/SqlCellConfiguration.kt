/*
 * Defines a contract for a pluggable SQL-cell setup in Jupyter notebooks, plus the lookup that
 * picks one. getConfiguration asks each extension registered under the extension point whether it
 * applies to the notebook. It returns the first that does, or a shared disabled default if none
 * does. The converter, the language provider and the variable-name metadata all resolve their
 * configuration through this lookup for each notebook.
 */
package com.intellij.dataspell.jupyter.sql.common

import com.intellij.database.extractors.DataExtractor
import com.intellij.database.psi.DbDataSource
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface SqlCellConfiguration {
  fun isApplicable(notebook: JupyterNotebook): Boolean

  val isEnabled: Boolean

  fun shouldLoadAsNativeSqlCells(notebook: JupyterNotebook): Boolean

  fun isValidVariableName(value: String, project: Project?): Boolean

  suspend fun checkAndInstallLanguageDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile)

  fun allowDataFrameAsDataSource(): Boolean

  fun getExecutionCallbacks(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): List<JupyterExecutionCallback>
  val variablePrefix: String
  fun getDataExtractor(dataSource: DbDataSource, project: Project): DataExtractor

  companion object {
    private val EP_NAME: ExtensionPointName<SqlCellConfiguration> = ExtensionPointName.create<SqlCellConfiguration>("com.intellij.sql.configuration")
    /**
     * One shared instance is enough because the default holds no state.
     */
    private val DEFAULT_CONFIGURATION: DefaultSqlCellConfiguration = DefaultSqlCellConfiguration()

    fun getConfiguration(notebook: JupyterNotebook?): SqlCellConfiguration {
      if (notebook == null) {
        return DEFAULT_CONFIGURATION
      }
      // isApplicable is called on each extension in list order until one returns true. If two
      // implementations both apply, the one earlier in the list wins.
      return EP_NAME.extensionList.firstOrNull { it.isApplicable(notebook) } ?: DEFAULT_CONFIGURATION
    }

  }
}
