// Stand-in for the IDE platform's UndoManager and UndoableAction: only what this project calls. A
// command keeps the text that each document it changed had before and after it, and the undoable
// actions reported meanwhile; undo puts the texts back and undoes the actions, redo puts the later
// texts back and redoes the actions.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project

interface UndoableAction {
  fun undo()

  fun redo()
}

@Service(Service.Level.PROJECT)
class UndoManager {
  class Command(val name: String?) {
    val textsBefore = LinkedHashMap<Document, String>()
    val textsAfter = LinkedHashMap<Document, String>()
    val actions = mutableListOf<UndoableAction>()
  }

  private var current: Command? = null
  val commands = ArrayDeque<Command>()
  private val undone = ArrayDeque<Command>()

  private val recorder = object : DocumentListener {
    override fun beforeDocumentChange(event: DocumentEvent) {
      current?.textsBefore?.putIfAbsent(event.document, event.document.text)
    }
  }

  @Synchronized
  fun command(name: String?, action: Runnable) {
    if (current != null) return action.run()
    val command = Command(name)
    current = command
    DocumentImpl.allDocumentsListeners.add(recorder)
    try {
      action.run()
    }
    finally {
      DocumentImpl.allDocumentsListeners.remove(recorder)
      current = null
      if (command.textsBefore.isNotEmpty() || command.actions.isNotEmpty()) {
        commands.addLast(command)
        undone.clear()
      }
    }
  }

  fun undoableActionPerformed(action: UndoableAction) {
    current?.actions?.add(action)
  }

  fun isUndoAvailable(): Boolean = commands.isNotEmpty()

  fun undo() {
    val command = commands.removeLastOrNull() ?: return
    command.textsBefore.forEach { (document, text) -> command.textsAfter[document] = document.text; document.setText(text) }
    command.actions.asReversed().forEach { it.undo() }
    undone.addLast(command)
  }

  fun redo() {
    val command = undone.removeLastOrNull() ?: return
    command.textsAfter.forEach { (document, text) -> document.setText(text) }
    command.actions.forEach { it.redo() }
    commands.addLast(command)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.service()
  }
}
