/*
 * Fallback SqlCellConfiguration that reports SQL cells as disabled and accepts no other use.
 * isEnabled returns false, and every other member throws NotImplementedError through one shared
 * helper, so callers must check isEnabled before calling anything else.
 * SqlCellConfiguration.getConfiguration returns this when it is given no notebook or when no
 * registered extension applies.
 */
package com.intellij.dataspell.jupyter.sql.common

import com.intellij.database.extractors.DataExtractor
import com.intellij.database.psi.DbDataSource
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.project.Project

internal class DefaultSqlCellConfiguration : SqlCellConfiguration {
  override fun isApplicable(notebook: JupyterNotebook): Boolean = throwNotImplementedError()

  /**
   * This is the only member that returns normally. The converter and the language provider read it
   * first and stop when it is false.
   */
  override val isEnabled: Boolean get() = false

  override fun shouldLoadAsNativeSqlCells(notebook: JupyterNotebook): Boolean = throwNotImplementedError()

  override fun isValidVariableName(value: String, project: Project?): Boolean = throwNotImplementedError()

  override suspend fun checkAndInstallLanguageDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): Unit = throwNotImplementedError()

  override fun allowDataFrameAsDataSource(): Boolean = throwNotImplementedError()

  override fun getExecutionCallbacks(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): List<JupyterExecutionCallback> = throwNotImplementedError()

  override val variablePrefix: String
    get() = throwNotImplementedError()


  override fun getDataExtractor(dataSource: DbDataSource, project: Project): DataExtractor = throwNotImplementedError()

  /**
   * Returning Nothing lets each override use this call as an expression of its own declared type,
   * including the suspend Unit function and the variablePrefix getter.
   */
  private fun throwNotImplementedError(): Nothing {
    throw NotImplementedError("Should not be called as default implementation should only be used if sql cells are disabled")
  }
}
