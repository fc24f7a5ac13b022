/*
 * Checks Python notebook features on a running TestHost: a color scheme change runs chart styling
 * code in the notebook's kernel, the show-as-image actions for debugger values and data tables,
 * and the SQL cell configuration. Every test opens a notebook with openNotebook. Actions are
 * driven by building an AnActionEvent over a hand-made DataContext, calling update, and acting
 * only on the resulting presentation. A fake backend API records what the table action sends, and
 * waitUntil bridges the asynchronous call before asserting.
 */
package com.intellij.jupyter.py

import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.idea.TestHost
import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.JupyterThemeChangedListener
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.openNotebook
import com.intellij.jupyter.py.showAsImage.backend.utils.canShowAsImageForValue
import com.intellij.jupyter.py.showAsImage.common.ShowAsImageRemoteApi
import com.intellij.jupyter.waitUntil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.util.Disposer
import com.intellij.platform.project.ProjectId
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DataFrameInfo
import com.intellij.scientific.tables.api.TableType
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeSplitActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel
import javax.swing.tree.TreePath
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterPyNotebookFeaturesTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `a color scheme change applies the filled chart appearance script in the notebook's kernel`() {
    val editor = openNotebook("x = 1")
    // The !! makes the test fail at once if the opened editor is not backed by a notebook file.
    val notebook = editor.getNotebookFileOrNull()!!
    // A matplotlib beside the notebook, which the kernel imports first, and which keeps the styles it is given
    notebook.file.toNioPath().resolveSibling("matplotlib").createDirectories().apply {
      resolve("__init__.py").writeText("")
      // The stub binds style.use to used.append, so every argument passed to plt.style.use is kept
      // in style.used in call order.
      resolve("pyplot.py").writeText("class style:\n    used = []\n    use = used.append\n")
    }
    // The manager's session is the kernel that the theme listener runs its script in.
    val kernel = JupyterExecutionManager.getInstanceOrCreate(TestHost.project!!, notebook)
    runBlocking {
      // single() also asserts that exactly one theme-changed listener is registered.
      JupyterThemeChangedListener.EP_NAME.extensionList.single().colorSchemeChanged(editor, kernel.session, EditorColorsScheme("High Contrast"))
      // The expression keeps the string 'default' as it is and reduces each style dict to its
      // figure.facecolor, so the expected output means the listener first reset to 'default' and
      // then applied a dict whose facecolor is '#2B2D30'.
      assertEquals("['default', '#2B2D30']\n", kernel.execute("import matplotlib.pyplot as plt\n[s if s == 'default' else s['figure.facecolor'] for s in plt.style.used]"))
    }
  }

  /**
   * Builds an ndarray debug value named img with uint8 elements, in which only the shape text
   * varies between calls.
   */
  private fun array(shape: String) = PyDebugValue("img", "ndarray", null, "[...]", true, shape, false, false, false, null, null).apply { arrayElementType = "uint8" }

  @Test
  fun `image-shaped numeric arrays can show as images, and both ways to do it stay off in the free edition`() {
    // The returned editor is unused; the call is needed because the debugger tree below reads
    // TestHost.project.
    openNotebook("x = 1")
    assertTrue(canShowAsImageForValue(array("(224, 224, 3)")))
    // A four-dimensional shape is rejected even with a numeric element type, and a str value is
    // rejected outright.
    assertFalse(canShowAsImageForValue(array("(2, 2, 2, 2)")))
    assertFalse(canShowAsImageForValue(PyDebugValue("s", "str", null, "'a'", false, null, false, false, false, null, null)))

    val tree = XDebuggerTree(TestHost.project!!, PyDebuggerEditorsProvider())
    val node = XValueNodeImpl(tree, "img", array("(224, 224, 3)"))
    // A one-node tree with that node selected, so the action can find an image-shaped value
    // through the tree key.
    tree.treeModel.setRoot(XValueContainerNode.Root(tree, object : XValueContainer() {}).apply { add(node) })
    tree.selectionPath = TreePath(node.path)
    val action = ActionManager.getInstance().getAction("JupyterShowAsImageAction")
    // This context answers only the debugger tree key and returns null for everything else.
    val context = DataContext { if (XDebuggerTreeSplitActionBase.TREE_KEY.`is`(it)) tree else null }
    val event = AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, action.templatePresentation.clone(), context)
    action.update(event)
    // The action is hidden even though the selection qualifies, which is the free-edition
    // behaviour named by the test.
    assertFalse(event.presentation.isVisible)
    array("(224, 224, 3)").addAdditionalHyperlinks(node)
    // No hyperlink is added to the node either.
    assertTrue(node.additionalHyperlinks.isEmpty())
  }

  @Test
  fun `a numeric table of a supported kind opens as an image through the backend`() {
    val editor = openNotebook("x = 1")
    // The fake API may be called on another thread, and waitUntil reads the list while that
    // happens.
    val asked = CopyOnWriteArrayList<Triple<ProjectId, EditorId, String>>()
    ApplicationManager.getApplication().extensionArea.getExtensionPoint<Any>("com.intellij.platform.rpc.backend.remoteApiProvider").registerExtension(object : ShowAsImageRemoteApi {
      override suspend fun showImageFromTable(projectId: ProjectId, editorId: EditorId, tableExpression: String) { asked += Triple(projectId, editorId, tableExpression) }
    }, null)
    // Builds a table with 2 rows, one column per entry of columnTypes, the expression "arr", and
    // chunks that are always empty. Only the TableType and the column types decide whether the
    // action applies.
    fun table(type: TableType, vararg columnTypes: String?) = DSTable(JPanel(), Disposer.newDisposable(), object : DSTableDataRetrieverFromDataSource(CoroutineScope(Dispatchers.Default)) {
      override val nRows = 2
      override val nColumns = columnTypes.size
      override val initialTableExpression = "arr"
      override val dataFrameInfo = DataFrameInfo(type, columnTypes.toList())
      override fun getColumnName(index: Int) = "c$index"
      override fun getColumnDataType(index: Int) = columnTypes[index]
      override suspend fun loadChunk(from: Int, to: Int) = DataChunk(emptyList())
    })
    val action = ActionManager.getInstance().getAction("OpenDSTableAsImage")
    // Reports whether the action was enabled and visible, and performs it only in that case. The
    // context supplies the table, the notebook editor and the project.
    fun perform(table: DSTable): Boolean {
      val context = DataContext {
        when {
          DS_TABLE_DATA_KEY.`is`(it) -> table
          CommonDataKeys.EDITOR.`is`(it) -> editor
          CommonDataKeys.PROJECT.`is`(it) -> TestHost.project
          else -> null
        }
      }
      val event = AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, action.templatePresentation.clone(), context)
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
      return event.presentation.isEnabledAndVisible
    }

    // An object column rules out a numpy array, and a dataframe is refused even when all its
    // columns are int64.
    assertFalse(perform(table(TableType.NUMPY_ARRAY, "float64", "object")))
    assertFalse(perform(table(TableType.DATAFRAME, "int64")))
    // A torch tensor is accepted even though one of its column types is null.
    assertTrue(perform(table(TableType.TORCH_TENSOR, "float32", null, "bool")))
    // The backend call happens asynchronously after actionPerformed returns.
    waitUntil { asked.isNotEmpty() }
    // Exactly one request arrives, carrying the project's locationHash id, the editor's id and the
    // table's initial expression.
    assertEquals(listOf(Triple(ProjectId(TestHost.project!!.locationHash), editor.editorId(), "arr")), asked)
  }

  @Test
  fun `python notebooks get native sql cells unless they load the sql magic, with df_sql variables named as in python`() {
    // The %load_ext sql text sits only in a markdown cell, so native SQL cells are still expected.
    val notebook = openNotebook("x = 1", "md:%load_ext sql").getNotebookFileOrNull()!!.notebook
    val configuration = SqlCellConfiguration.getConfiguration(notebook)
    assertTrue(configuration.isEnabled)
    assertEquals("df_sql", configuration.variablePrefix)
    assertTrue(configuration.shouldLoadAsNativeSqlCells(notebook))
    // The same magic in a code cell turns native SQL cells off.
    assertFalse(configuration.shouldLoadAsNativeSqlCells(JupyterNotebook.read(notebookJson("%load_ext sql\nx = 1"))))
    // "1df" fails because it starts with a digit and "class" fails because it is a keyword; "df_1"
    // and "_x" pass.
    assertEquals(listOf(true, false, false, true), listOf("df_1", "1df", "class", "_x").map { configuration.isValidVariableName(it, TestHost.project) })
    assertFalse(SqlCellConfiguration.getConfiguration(JupyterNotebook.read(notebookJson("x", language = "R"))).isEnabled)
  }

  /**
   * Builds a minimal nbformat 4.5 notebook with one code cell. Jackson writes the source as a JSON
   * string, so newlines and quotes in it survive, and language goes into language_info.name.
   */
  private fun notebookJson(source: String, language: String = "python") =
    """{"cells": [{"cell_type": "code", "metadata": {}, "outputs": [], "source": ${com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(source)}}],
       "metadata": {"language_info": {"name": "$language"}}, "nbformat": 4, "nbformat_minor": 5}"""
}
