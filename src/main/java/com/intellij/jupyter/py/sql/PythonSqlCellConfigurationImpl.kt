/*
 * Supplies the SQL-cell settings for Python Jupyter notebooks: it applies only to Python notebooks
 * and checks result variable names against Python's identifier rules. It decides from the
 * notebook's code cells whether SQL cells load natively, and makes sure pandas and duckdb are
 * installed in the notebook's Python SDK. Query results are exported as CSV with a header row. The
 * methods share no mutable state and need no particular call order.
 */
package com.intellij.jupyter.py.sql

import com.intellij.database.csv.CsvFormatter
import com.intellij.database.csv.CsvFormats
import com.intellij.database.extractors.BaseExtractorConfig
import com.intellij.database.extractors.DataExtractor
import com.intellij.database.extractors.DbObjectFormatter
import com.intellij.database.extractors.FormatBasedExtractor
import com.intellij.database.psi.DbDataSource
import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.lang.LanguageNamesValidation
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.hasInstalledPackage
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.installPackagesBackground
import com.jetbrains.python.sdk.PythonSdkUtil
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class PythonSqlCellConfigurationImpl : SqlCellConfiguration {
  companion object {
    private const val PANDAS_PACKAGE = "pandas"
    private const val DUCKDB_PACKAGE = "duckdb"
  }

  override fun isApplicable(notebook: JupyterNotebook): Boolean = notebook.isPyNotebook()
  override val isEnabled: Boolean = true

  override fun isValidVariableName(value: String, project: Project?): Boolean {
    val namesValidator = LanguageNamesValidation.forLanguage(PythonLanguage.getInstance())
    return namesValidator.isIdentifier(value, project)
  }

  /**
   * Native loading happens only when no code cell's source contains a match for
   * IPYTHON_SQL_LOAD_PATTERN; markdown cells are ignored, and a notebook with no cells yields
   * true.
   */
  override fun shouldLoadAsNativeSqlCells(notebook: JupyterNotebook): Boolean = notebook.computeCells().none {
    it.cellTypeProvider.jupyterCellType == JupyterCellType.CODE && IPYTHON_SQL_LOAD_PATTERN.containsMatchIn(it.source)
  }

  override suspend fun checkAndInstallLanguageDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    // The PSI file and SDK are looked up under a read action, and if the file has no PSI or no
    // Python SDK is found the method returns without installing anything.
    val sdk = readAction {
      val element = PsiManager.getInstance(project).findFile(notebookVirtualFile.file) ?: return@readAction null

      PythonSdkUtil.findPythonSdk(element)
    } ?: return

    val packageManager = PythonPackageManager.forSdk(project, sdk)
    val isPandasInstalled = packageManager.hasInstalledPackage(PANDAS_PACKAGE)
    val isDuckdbInstalled = packageManager.hasInstalledPackage(DUCKDB_PACKAGE)

    // Both packages are requested whenever either one is missing, so a notebook with pandas but no
    // duckdb still passes both names to the installer.
    if (!isPandasInstalled || !isDuckdbInstalled) {
      PythonPackageManagerUI.forSdk(project, sdk).installPackagesBackground(listOf(PANDAS_PACKAGE, DUCKDB_PACKAGE))
    }
  }

  override fun allowDataFrameAsDataSource(): Boolean = true
  override fun getExecutionCallbacks(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): List<JupyterExecutionCallback> {
    return emptyList()
  }
  override val variablePrefix: String = "df_sql"

  override fun getDataExtractor(dataSource: DbDataSource, project: Project): DataExtractor {
    val dbms = dataSource.dbms
    val extractorConfig = BaseExtractorConfig(DbObjectFormatter(dbms), project)
    // The extractor writes CSV whose first row is the column header, while values are formatted
    // through a formatter built for the data source's DBMS.
    val format = CsvFormatter.setFirstRowIsHeader(CsvFormats.CSV_FORMAT.getValue(), true)

    return FormatBasedExtractor(format, extractorConfig.objectFormatter)
  }
}
