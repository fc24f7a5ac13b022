/*
 * Tests notebook editing on the test host: inserting cells through a launcher command and in an
 * editor, the failure of a broken notebook file, a drag-and-drop move carrying metadata, outputs
 * and execution status as one undoable command, moves on a split frontend that go through a remote
 * API, the editor toolbar, and the gist action. The editor document shows each cell after a "#%%"
 * marker ("#%% md" for markdown), and expected texts compare against that form. savedCells saves
 * all documents and reads the file back, so assertions see what is on disk. tearDown also clears
 * the product mode property the split-frontend test sets, so it does not carry over to later
 * tests.
 */
package com.intellij.jupyter

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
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
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.awt.Container
import java.nio.file.Files
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.readText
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
  fun `insert cell adds an empty code cell with a fresh id at the end, or below the selected cell, and saves a valid notebook`() {
    val dir = Files.createTempDirectory("notebooks")
    val file = writeNotebook(dir, "A", "md:B")
    TestHost.start("light", dir.toString())
    // TestHost.run runs the action on the file as a launcher command and returns its output, which
    // reports "performed" on success.
    assertTrue(TestHost.run("NotebookInsertCellAction $file").contains("NotebookInsertCellAction: performed"))
    assertEquals(listOf("A", "B", ""), cellSources(file))
    val ids = ObjectMapper().readTree(file.readText()).path("cells").map { it.path("id").asText() }
    assertEquals(listOf("c0", "c1"), ids.take(2))
    // The new cell's id is non-empty and differs from c0 and c1.
    assertTrue(ids[2].isNotEmpty() && ids[2] !in ids.take(2), ids.toString())
    // Validates the saved file with the system Python's nbformat; "-W error" turns warnings into
    // failures, and the output is shown if the exit code is not 0.
    val nbformat = ProcessBuilder("/usr/bin/python3", "-W", "error", "-c", "import nbformat, sys; nbformat.validate(nbformat.read(sys.argv[1], nbformat.NO_CONVERT))", "$file")
      .redirectErrorStream(true).start()
    assertEquals(0, nbformat.waitFor(), nbformat.inputStream.reader().readText())

    val text = dir.resolve("notes.txt").apply { writeText("#%%\nA\n") }
    // On a plain text file with cell markers the action reports itself disabled.
    assertTrue(TestHost.run("NotebookInsertCellAction $text").contains("enabled=false"))

    val editor = editorOf(file)
    editor.getCellSelectionModel()!!.selectSingleCell(NotebookCellLines.get(editor).intervals[0])
    perform("NotebookInsertCellAction", editor)
    // The new empty cell goes below the selected A; the trailing "#%%" is the empty cell the
    // launcher command appended earlier.
    assertEquals("#%%\nA\n#%%\n\n#%% md\nB\n#%%\n", editor.document.text)
    // The inserted cell, at ordinal 1, becomes the selected one.
    assertEquals(1, editor.getCellSelectionModel()!!.primarySelectedCell!!.ordinal)
  }

  @Test
  fun `a notebook that is not valid JSON fails its command, and the launcher goes on with the next`() {
    val dir = Files.createTempDirectory("notebooks")
    val broken = dir.resolve("broken.ipynb").apply { writeText("{\"cells\": [") }
    val good = writeNotebook(dir, "A", name = "good.ipynb")
    TestHost.start("light", dir.toString())
    // The broken file reports "failed: ", and the next command on a valid file still performs.
    assertTrue(TestHost.run("NotebookInsertCellAction $broken").contains("NotebookInsertCellAction: failed: "))
    assertTrue(TestHost.run("NotebookInsertCellAction $good").contains("NotebookInsertCellAction: performed"))
  }

  @Test
  fun `dropping the first cell below the third moves it with its data and status in one command, which undo and redo reverse and repeat`() {
    val editor = openNotebook("A", "B", "C", "D")
    val notebook = editor.getNotebookFileOrNull()!!.notebook
    // Each cell gets a tag and a stdout output equal to its source, so savedData can check that
    // both move with the cell.
    notebook.cells.forEach { cell ->
      cell.setMetadata("tag", TextNode(cell.source))
      (cell.node.get("outputs") as ArrayNode).addObject().put("output_type", "stream").put("name", "stdout").put("text", cell.source)
    }
    // A pointer to the first cell, which should follow it to ordinal 2.
    val pointer = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])
    NotebookCellDropHandler.install(editor)
    val cells = NotebookCellInlayManager.get(editor)!!
    // Execution count 7 is set on cell 0, and the check below finds it on the moved cell at index
    // 2.
    cells.getCell(0).executionStatus.set(EditorCell.ExecutionStatus(7))

    // Dropping cell 0 onto cell 3 puts A just before D, giving B, C, A, D.
    ApplicationManager.getApplication().messageBus.syncPublisher(CellDropNotifier.getTopicForEditor(editor))
      .cellDropped(CellDropEvent(cells.getCell(0), CellDropTarget.TargetCell(cells.getCell(3))))

    assertEquals("#%%\nB\n#%%\nC\n#%%\nA\n#%%\nD", editor.document.text)
    assertEquals(7, cells.getCell(2).executionStatus.get().count)
    assertEquals(2, pointer.get()!!.ordinal)
    // savedData("B", ...) yields "B c1 B B": B's index in "ABCD" is 1, so its id is c1, and tag
    // and output repeat the source.
    assertEquals(savedData("B", "C", "A", "D"), savedCells(editor))
    val undo = UndoManager.getInstance(TestHost.project!!)
    // The move is recorded as one command, so a single undo restores the order and a single redo
    // repeats it.
    assertEquals(1, undo.commands.size)
    undo.undo()
    assertEquals("#%%\nA\n#%%\nB\n#%%\nC\n#%%\nD", editor.document.text)
    assertEquals(savedData("A", "B", "C", "D"), savedCells(editor))
    undo.redo()
    assertEquals(savedData("B", "C", "A", "D"), savedCells(editor))
  }

  /** Each cell's source with the id, metadata tag and output text that it was given above. */
  private fun savedData(vararg sources: String) = sources.map { "$it c${"ABCD".indexOf(it)} $it $it" }

  /**
   * Sources are joined from their line array; each entry reads "source id tag first-output-text".
   */
  private fun savedCells(editor: EditorImpl): List<String> {
    FileDocumentManager.getInstance().saveAllDocuments()
    return ObjectMapper().readTree(editor.getNotebookFileOrNull()!!.file.toNioPath().readText()).path("cells").map { cell ->
      "${cell.path("source").joinToString("") { it.asText() }} ${cell.path("id").asText()} ${cell.path("metadata").path("tag").asText()} ${cell.path("outputs")[0].path("text").asText()}"
    }
  }

  @Test
  fun `on the split frontend a move goes to the backend, and a second move meanwhile is skipped`() {
    // Frontend mode sends moves to the backend through the remote API instead of editing locally.
    System.setProperty("intellij.platform.product.mode", "frontend")
    val editor = openNotebook("A", "B", "C")
    val calls = CopyOnWriteArrayList<String>()
    // The fake backend does not answer until this completes, so the first move stays in flight.
    val reply = CompletableDeferred<Int>()
    val backend = object : RemoteNotebookCellDropApi {
      override suspend fun moveCell(editorId: EditorId, sourceOrdinal: Int, targetOrdinal: Int): Int {
        calls.add("$sourceOrdinal->$targetOrdinal")
        return reply.await()
      }
    }
    ApplicationManager.getApplication().extensionArea.getExtensionPoint<Any>("com.intellij.platform.rpc.backend.remoteApiProvider").registerExtension(backend, null)

    assertTrue(JupyterCellMoveUtils.moveCell(editor, 0, 2))
    // Both calls return true, yet only "0->2" reaches the backend while the first move is pending.
    assertTrue(JupyterCellMoveUtils.moveCell(editor, 1, 2))
    waitUntil { calls.isNotEmpty() }
    reply.complete(0)
    // Retries moving 2 to 0 until the call is accepted once the first reply is in, ending after
    // the second backend call or at the timeout.
    waitUntil { calls.size > 1 || !JupyterCellMoveUtils.moveCell(editor, 2, 0) }
    assertEquals(listOf("0->2", "2->0"), calls)
    // The document is unchanged because the fake backend edits nothing and the frontend leaves the
    // edit to it.
    assertEquals("#%%\nA\n#%%\nB\n#%%\nC", editor.document.text)
  }

  @Test
  fun `the editor toolbar shows its left and right groups and refreshes when a cell runs`() {
    val editor = openNotebook("A")
    val toolbar = JupyterFileEditorToolbar(editor)
    val tracked = ActivityTracker.getInstance().count
    val pointer = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])
    editor.getNotebookFileOrNull()!!.notebook.listeners.cellExecutionListeners.multicaster.executionStarted(pointer, ZonedDateTime.now())

    // Starting a cell's execution bumps the activity tracker exactly once, which makes the toolbar
    // refresh.
    assertEquals(tracked + 1, ActivityTracker.getInstance().count)
    // The toolbar's first child holds a left and a right container; each button is mapped to its
    // action id.
    val sides = (toolbar.getComponent(0) as Container).components.map { side ->
      (side as Container).components.map { ActionManager.getInstance().getId((it as ActionButton).action) }
    }
    assertEquals(listOf(listOf("NotebookInsertCellAction"), listOf("JupyterEditorRightToolbarAdditionalActions")), sides)
  }

  @Test
  fun `create gist hands the notebook to GitHub, is hidden in the search popup and disabled without a file`() {
    val editor = openNotebook("A")
    // In the action search popup the action is hidden.
    assertFalse(perform("JupyterNotebookGithubCreateGistAction", editor, ActionPlaces.ACTION_SEARCH).isVisible)
    // Run without a file argument, the action reports itself disabled.
    assertTrue(TestHost.run("JupyterNotebookGithubCreateGistAction").contains("enabled=false"))
    val out = TestHost.captureOut { perform("JupyterNotebookGithubCreateGistAction", editor) }
    // The host has no GitHub account, so the action reports that along with the file it was given.
    assertTrue(out.contains("[github] no GitHub account: gist of nb.ipynb"), out)
  }
}
