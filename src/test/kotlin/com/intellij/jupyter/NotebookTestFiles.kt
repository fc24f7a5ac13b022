/*
 * Shared helpers for the notebook tests: writing a notebook file, reading its cell sources back,
 * starting the host on a new notebook and opening an editor on it, performing an action as a click
 * would, and polling for a condition. Tests call writeNotebook or openNotebook first, because
 * TestHost.start takes the folder the notebook is written into.
 */
package com.intellij.jupyter

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.idea.TestHost
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** A notebook file of code cells with these sources (a cell "md:x" is a markdown cell "x"), with the ids c0, c1, ... */
fun writeNotebook(dir: Path, vararg sources: String, language: String = "python", name: String = "nb.ipynb"): Path {
  // Code cells get empty outputs and a null execution_count, markdown cells neither; ids follow
  // the position, so with "A", "md:B" the markdown cell is c1.
  val cells = sources.mapIndexed { index, source ->
    if (source.startsWith("md:")) mapOf("id" to "c$index", "cell_type" to "markdown", "metadata" to emptyMap<String, Any>(), "source" to source.removePrefix("md:"))
    else mapOf("id" to "c$index", "cell_type" to "code", "metadata" to emptyMap<String, Any>(), "outputs" to emptyList<Any>(), "execution_count" to null, "source" to source)
  }
  // language_info.name sets the notebook's language, which the SQL and edition tests change; minor
  // version 5 is the nbformat version with cell ids.
  val notebook = mapOf("cells" to cells, "metadata" to mapOf("language_info" to mapOf("name" to language)), "nbformat" to 4, "nbformat_minor" to 5)
  return dir.resolve(name).apply { writeText(ObjectMapper().writeValueAsString(notebook)) }
}

/**
 * Joins each source as a JSON array of line strings, so it suits files after the platform has
 * saved them in that form.
 */
fun cellSources(file: Path): List<String> = ObjectMapper().readTree(file.readText()).path("cells").map { cell -> cell.path("source").joinToString("") { it.asText() } }

/** Starts the host on a folder with a notebook of these cells, and opens an editor on it. */
fun openNotebook(vararg sources: String, language: String = "python"): EditorImpl {
  val dir = Files.createTempDirectory("notebooks")
  val file = writeNotebook(dir, *sources, language = language)
  // The notebook is written before the host starts on its folder.
  TestHost.start("light", dir.toString())
  return editorOf(file)
}

fun editorOf(file: Path): EditorImpl {
  // Fails with a NullPointerException if the file system or document manager cannot find the file.
  val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(file)!!)!!
  return EditorFactory.getInstance().createEditor(document, TestHost.project) as EditorImpl
}

/** Updates the action in the editor's context and performs it when enabled, as a click would. */
fun perform(actionId: String, editor: EditorImpl, place: String = ActionPlaces.MAIN_MENU): Presentation {
  val action = ActionManager.getInstance().getAction(actionId)
  val event = AnActionEvent.createFromDataContext(place, action.templatePresentation.clone(), editor.contentComponent as DataContext)
  action.update(event)
  // The action runs only when enabled and visible; the presentation is returned either way so
  // tests can check its state.
  if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
  return event.presentation
}

fun waitUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMillis
  // Polls every 20 ms and returns silently on timeout, so callers assert the outcome afterwards.
  while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
}
