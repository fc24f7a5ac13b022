/*
 * Tests SQL cells in notebooks: loading "%%sql" cells as SQL cells and saving them back, the SQL
 * language lookup, the result variable kept in cell metadata, and JupyterSqlTask turning a cell
 * into code for the kernel. SQL support comes from EnabledSqlConfiguration, which open registers
 * on the configuration extension point after the host starts and before the editor opens; without
 * it the default configuration applies. run executes a task for one cell and returns what it
 * printed, minus a leading header. One test needs a real Python with pandas and the in-memory H2
 * database, and another swaps the kernel session for one that returns the code it is given.
 */
package com.intellij.jupyter

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.extractors.DataExtractor
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.dataspell.jupyter.sql.backend.run.JupyterSqlTask
import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.dataspell.jupyter.sql.common.metadata.JupyterSqlVariableName
import com.intellij.idea.TestHost
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.sql.JupyterSqlLanguageProvider
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.python.dap.python
import com.jetbrains.python.sdk.pythonSdk
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JupyterSqlTest {
  /** A language plug-in's SQL cells configuration (the Python one lives in jupyter/py). */
  class EnabledSqlConfiguration : SqlCellConfiguration {
    /**
     * Applies to every notebook, so whichever notebook the host opens takes this configuration
     * once it is registered.
     */
    override fun isApplicable(notebook: JupyterNotebook) = true
    override val isEnabled = true
    override fun shouldLoadAsNativeSqlCells(notebook: JupyterNotebook) = true
    /**
     * A letter or underscore followed by word characters, so "df_sql1" passes and "1x" fails.
     */
    override fun isValidVariableName(value: String, project: Project?) = value.matches(Regex("[A-Za-z_]\\w*"))
    override suspend fun checkAndInstallLanguageDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {}
    override fun allowDataFrameAsDataSource() = true
    override fun getExecutionCallbacks(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) = emptyList<JupyterExecutionCallback>()
    /**
     * This prefix is what JupyterSqlVariableName.default() returns in the metadata test.
     */
    override val variablePrefix = "df_sql"
    /**
     * Writes the header row and then each row, values joined by commas and rows by newlines:
     * columns ONE and S with the row 1, a give "ONE,S\n1,a", the text embedded in the generated
     * read_csv call.
     */
    override fun getDataExtractor(dataSource: DbDataSource, project: Project) = object : DataExtractor {
      override fun extract(columns: List<String>, rows: List<List<Any?>>) = (listOf(columns) + rows).joinToString("\n") { it.joinToString(",") }
    }
  }

  @AfterEach
  fun tearDown() = TestHost.stop()

  private fun open(vararg sources: String, sqlEnabled: Boolean = true): EditorImpl {
    val dir = Files.createTempDirectory("notebooks")
    // Not Python: Python notebooks take the Python configuration of jupyter/py.
    val file = writeNotebook(dir, *sources, language = "scala")
    TestHost.start("light", dir.toString())
    // The configuration must be registered before editorOf loads the notebook, because the cell
    // types are decided when it loads.
    if (sqlEnabled) ApplicationManager.getApplication().extensionArea.getExtensionPoint<SqlCellConfiguration>("com.intellij.sql.configuration").registerExtension(EnabledSqlConfiguration(), null)
    return editorOf(file)
  }

  /**
   * single() throws unless exactly one provider is registered.
   */
  private val languageProvider get() = ExtensionPointName<JupyterSqlLanguageProvider>("com.intellij.jupyter.core.sqlLanguageProvider").extensionList.single()

  /**
   * Captured output is cut after its first colon-newline pair and trailing whitespace is dropped,
   * leaving only the task's own output.
   */
  private fun run(editor: EditorImpl, ordinal: Int): String = TestHost.captureOut {
    val pointer = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[ordinal])
    val cell = editor.getNotebookFileOrNull()!!.notebook.getCell(ordinal)
    // The task receives the interval pointer and the source of the cell at this ordinal.
    runBlocking { JupyterSqlTask(editor.getNotebookFileOrNull()!!, TestHost.project!!, pointer, cell.source).doExecuteTask(CoroutineScope(Dispatchers.Default)) }
  }.substringAfter(":\n").trimEnd()

  @Test
  fun `sql magic cells load as sql cells in the sql language and save back`() {
    val editor = open("%%sql\nSELECT 1", "x = 1")
    val notebook = editor.getNotebookFileOrNull()!!.notebook
    // The "%%sql" line is gone from the loaded source, and the cell type is SQL.
    assertEquals(listOf(JupyterCellType.SQL to "SELECT 1", JupyterCellType.CODE to "x = 1"), notebook.computeCells().map { it.cellType to it.source })
    assertEquals("PostgreSQL", languageProvider.getSqlLanguageOrNull(notebook)!!.id)

    // Replaces the document's last character, the "1" of "x = 1", with "2".
    editor.document.replaceString(editor.document.textLength - 1, editor.document.textLength, "2")
    FileDocumentManager.getInstance().saveAllDocuments()
    // On save the "%%sql" magic is written back in front of the SQL cell's source.
    assertEquals(listOf("%%sql\nSELECT 1", "x = 2"), cellSources(FileDocumentManager.getInstance().getFile(editor.document)!!.toNioPath()))
    assertEquals(JupyterCellType.SQL, notebook.getCell(0).cellType)
  }

  @Test
  fun `with the default configuration sql cells stay code, have no language and do not run`() {
    val editor = open("%%sql\nSELECT 1", sqlEnabled = false)
    val notebook = editor.getNotebookFileOrNull()!!.notebook
    assertEquals(JupyterCellType.CODE, notebook.getCell(0).cellType)
    assertNull(languageProvider.getSqlLanguageOrNull(notebook))
    assertFalse(SqlCellConfiguration.getConfiguration(notebook).isEnabled)
    val pointer = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])
    // With SQL disabled, the task returns Aborted instead of running.
    assertEquals(JupyterTaskExecutorResult.Aborted, runBlocking { JupyterSqlTask(editor.getNotebookFileOrNull()!!, TestHost.project!!, pointer, "SELECT 1").doExecuteTask(this) })
  }

  @Test
  fun `the result variable name is kept in the cell's sql metadata`() {
    val notebook = open("%%sql\nSELECT 1").getNotebookFileOrNull()!!.notebook
    val variable = JupyterSqlVariableName(notebook, notebook.getCell(0))
    // A cell without SqlCellData metadata has no variable name.
    assertNull(variable.get())
    variable.set("df_sql1")
    // The name is stored as variableName in the cell's SqlCellData metadata.
    assertEquals("""{"variableName":"df_sql1"}""", notebook.getCell(0).getMetadata("SqlCellData").toString())
    assertEquals("df_sql1", variable.get())
    assertEquals("df_sql", variable.default())
    assertFalse(variable.isValid("1x", null))
  }

  private fun addH2DataSource() {
    // An H2 in-memory database named "h2"; a cell's data_source_name must match this name to find
    // it.
    val h2 = LocalDataSource().apply { name = "h2"; url = "jdbc:h2:mem:sql" }
    DbPsiFacade.getInstance(TestHost.project!!).dataSources.add(object : DbDataSource { override fun getDelegate() = h2 })
  }

  @Test
  fun `a sql task runs a database query in the notebook's kernel, which keeps its result as a data frame`() {
    val editor = open("%%sql\nSELECT 1 AS one, 'a' AS s")
    TestHost.project!!.pythonSdk = python("Python 3.11") // Debian's, with Debian's pandas
    addH2DataSource()
    val notebook = editor.getNotebookFileOrNull()!!
    // Points the cell at the H2 source and names its result "rows".
    notebook.notebook.getCell(0).setMetadata("SqlCellData", com.intellij.jupyter.core.jackson.readTree("""{"data_source_name":"h2","variableName":"rows"}"""))

    // The printed frame shows the columns as ONE and S with index 0.
    assertEquals("ONE  S\n0    1  a", run(editor, 0).trimStart())
    // A second execution in the same kernel finds "rows" as a DataFrame whose column S holds "a".
    assertEquals("DataFrame a\n", runBlocking { JupyterExecutionManager.getInstanceOrCreate(TestHost.project!!, notebook).execute("print(type(rows).__name__, rows.S[0])") })
  }

  @Test
  fun `a sql task makes data frame and database queries into kernel code, and errors into raising code`() {
    val editor = open("%%sql\nSELECT 1", "%%sql\nSELECT 1 AS one, 'a' AS s", "%%sql\nSELECT 2", "%%sql\nSELECT 3")
    // A kernel that prints the code it is given
    JupyterExecutionManager.getInstanceOrCreate(TestHost.project!!, editor.getNotebookFileOrNull()!!).session = object : JupyterNotebookSession {
      override suspend fun execute(code: String) = code
    }
    // Cell 0 has only a variable name and so becomes a duckdb query; cell 1 uses H2; cell 2 has no
    // metadata; cell 3 names a data source that does not exist.
    val cells = editor.getNotebookFileOrNull()!!.notebook.computeCells()
    JupyterSqlVariableName(editor.getNotebookFileOrNull()!!.notebook, cells[0]).set("df")
    addH2DataSource()
    cells[1].setMetadata("SqlCellData", com.intellij.jupyter.core.jackson.readTree("""{"data_source_name":"h2","variableName":"rows"}"""))
    cells[3].setMetadata("SqlCellData", com.intellij.jupyter.core.jackson.readTree("""{"data_source_name":"missing","variableName":"x"}"""))

    assertEquals("import duckdb\ndf = duckdb.sql(\"SELECT 1\").df()\ndf", run(editor, 0))
    // The H2 result is extracted as CSV by the configuration's extractor and read back with
    // pandas.
    assertEquals("import io\nimport pandas as pd\nrows = pd.read_csv(io.StringIO(\"ONE,S\\n1,a\"))\nrows", run(editor, 1))
    // Without a variable name the generated code only raises.
    assertEquals("raise Exception(\"Set a variable name for the result of the SQL cell\")", run(editor, 2))
    assertEquals("raise Exception(\"Data source 'missing' not found\")", run(editor, 3))
  }
}
