package com.intellij.jupyter

import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.idea.TestHost
import com.intellij.jupyter.core.core.impl.actions.NotebookCellDropHandler
import com.intellij.jupyter.core.core.impl.actions.move.JupyterCellMoveUtils
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterFileEditorToolbar
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.remote.RemoteNotebookCellDropApi
import com.intellij.ide.ActivityTracker
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropEvent
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropNotifier
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropTarget
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.EditorId
import java.awt.Container
import java.nio.file.Files
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.writeText
import kotlinx.coroutines.CompletableDeferred
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotebookEditingTest {
  @AfterEach
  fun tearDown() {
    TestHost.stop()
    System.clearProperty("intellij.platform.product.mode")
  }

  @Test
  fun `insert cell adds an empty code cell at the end, or below the selected cell, and saves the notebook`() {
    val dir = Files.createTempDirectory("notebooks")
    val file = writeNotebook(dir, "A", "md:B")
    TestHost.start("light", dir.toString())
    assertTrue(TestHost.run("NotebookInsertCellAction $file").contains("NotebookInsertCellAction: performed"))
    assertEquals(listOf("A", "B", ""), cellSources(file))

    val text = dir.resolve("notes.txt").apply { writeText("#%%\nA\n") }
    assertTrue(TestHost.run("NotebookInsertCellAction $text").contains("enabled=false"))

    val editor = editorOf(file)
    editor.getCellSelectionModel()!!.selectSingleCell(NotebookCellLines.get(editor).intervals[0])
    perform("NotebookInsertCellAction", editor)
    assertEquals("#%%\nA\n#%%\n\n#%% md\nB\n#%%\n", editor.document.text)
    assertEquals(1, editor.getCellSelectionModel()!!.primarySelectedCell!!.ordinal)
  }

  @Test
  fun `dropping the first cell on the last moves it in one undoable command with its data and status`() {
    val editor = openNotebook("A", "B", "C", "D")
    val notebook = editor.getNotebookFileOrNull()!!.notebook
    notebook.getCell(0).setMetadata("tag", TextNode("first"))
    val pointer = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])
    NotebookCellDropHandler.install(editor)
    val cells = NotebookCellInlayManager.get(editor)!!
    cells.getCell(0).executionStatus.set(EditorCell.ExecutionStatus(7))

    ApplicationManager.getApplication().messageBus.syncPublisher(CellDropNotifier.getTopicForEditor(editor))
      .cellDropped(CellDropEvent(cells.getCell(0), CellDropTarget.TargetCell(cells.getCell(3))))

    assertEquals("#%%\nB\n#%%\nC\n#%%\nA\n#%%\nD", editor.document.text)
    assertEquals(7, cells.getCell(2).executionStatus.get().count)
    assertEquals("first", notebook.getCell(2).getMetadata("tag")!!.asText())
    assertEquals(2, pointer.get()!!.ordinal)
    val undo = UndoManager.getInstance(TestHost.project!!)
    assertEquals(1, undo.commands.size)
    undo.undo()
    assertEquals("#%%\nA\n#%%\nB\n#%%\nC\n#%%\nD", editor.document.text)
  }

  @Test
  fun `on the split frontend a move goes to the backend, and a second move meanwhile is skipped`() {
    System.setProperty("intellij.platform.product.mode", "frontend")
    val editor = openNotebook("A", "B", "C")
    val calls = CopyOnWriteArrayList<String>()
    val reply = CompletableDeferred<Int>()
    val backend = object : RemoteNotebookCellDropApi {
      override suspend fun moveCell(editorId: EditorId, sourceOrdinal: Int, targetOrdinal: Int): Int {
        calls.add("$sourceOrdinal->$targetOrdinal")
        return reply.await()
      }
    }
    ApplicationManager.getApplication().extensionArea.getExtensionPoint<Any>("com.intellij.platform.rpc.backend.remoteApiProvider").registerExtension(backend, null)

    assertTrue(JupyterCellMoveUtils.moveCell(editor, 0, 2))
    assertTrue(JupyterCellMoveUtils.moveCell(editor, 1, 2))
    waitUntil { calls.isNotEmpty() }
    reply.complete(0)
    waitUntil { calls.size > 1 || !JupyterCellMoveUtils.moveCell(editor, 2, 0) }
    assertEquals(listOf("0->2", "2->0"), calls)
    assertEquals("#%%\nA\n#%%\nB\n#%%\nC", editor.document.text)
  }

  @Test
  fun `the editor toolbar shows its left and right groups and refreshes when a cell runs`() {
    val editor = openNotebook("A")
    val toolbar = JupyterFileEditorToolbar(editor)
    val tracked = ActivityTracker.getInstance().count
    val pointer = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])
    editor.getNotebookFileOrNull()!!.notebook.listeners.cellExecutionListeners.multicaster.executionStarted(pointer, ZonedDateTime.now())

    assertEquals(tracked + 1, ActivityTracker.getInstance().count)
    val sides = (toolbar.getComponent(0) as Container).components.map { side ->
      (side as Container).components.map { ActionManager.getInstance().getId((it as ActionButton).action) }
    }
    assertEquals(listOf(listOf("NotebookInsertCellAction"), listOf("JupyterEditorRightToolbarAdditionalActions")), sides)
  }

  @Test
  fun `create gist hands the notebook to GitHub and is hidden in the search popup`() {
    val editor = openNotebook("A")
    assertFalse(perform("JupyterNotebookGithubCreateGistAction", editor, ActionPlaces.ACTION_SEARCH).isVisible)
    val out = TestHost.captureOut { perform("JupyterNotebookGithubCreateGistAction", editor) }
    assertTrue(out.contains("[github] no GitHub account: gist of nb.ipynb"), out)
  }
}
