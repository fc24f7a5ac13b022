// Stand-in for the IDE platform's launcher: plays the host's part and no more.
// 1. creates the application; 2. registers what META-INF/plugin.xml declares; 3. runs the
// ApplicationInitializedListener extensions; 4. runs the application starter whose id is the first
// argument, with all the arguments; 5. reads standard input a line at a time: `<action-id> [file]`
// updates that action against the open project (and the file, opened in an editor) and performs
// it when it is enabled and visible, printing its presentation, then saves the changed documents.
// End of input ends the program.
package com.intellij.idea

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.ExtensionPointImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

object Main {
  private val APP_INITIALIZED_EP = ExtensionPointName<ApplicationInitializedListener>("com.intellij.applicationInitializedListener")
  private const val APP_STARTER_EP = "com.intellij.appStarter"

  @JvmStatic
  fun main(args: Array<String>) {
    exitProcess(run(args.toList()))
  }

  fun run(args: List<String>): Int {
    if (start(args) == null) return 1
    try {
      while (true) {
        val line = StandardInput.readLine() ?: break
        val command = line.trim()
        if (command.isEmpty() || command.startsWith("#")) continue
        runCommand(command)
      }
      return 0
    }
    finally {
      shutdown()
    }
  }

  /** Steps 1 to 4: the application, plugin.xml, the app-init listeners and the starter. */
  fun start(args: List<String>): Application? {
    if (args.isEmpty()) {
      System.err.println("Usage: Main <starter-id> [arguments...]")
      return null
    }
    val app = ApplicationImpl()
    runBlocking {
      for (listener in APP_INITIALIZED_EP.extensionList) listener.execute()
    }
    val starterAdapter = (app.extensionArea.getExtensionPoint<ApplicationStarter>(APP_STARTER_EP) as ExtensionPointImpl<*>)
      .adapters.firstOrNull { it.orderId == args[0] }
    if (starterAdapter == null) {
      System.err.println("No application starter '${args[0]}'")
      shutdown()
      return null
    }
    val starter = starterAdapter.createInstance<ApplicationStarter>(app)
    runBlocking { starter.start(args) }
    return app
  }

  /** Closes the open projects and disposes the application. */
  fun shutdown() {
    val app = ApplicationManager.getApplication() ?: return
    ProjectManager.getInstanceIfCreated()?.openProjects?.forEach { ProjectManager.getInstance().closeAndDispose(it) }
    app.dispose()
  }

  /** One line of the launcher input: `<action-id> [file]`. */
  fun runCommand(command: String) {
    val actionId = command.substringBefore(' ')
    val filePath = command.substringAfter(' ', "").trim().ifEmpty { null }
    val action = ActionManager.getInstance().getAction(actionId)
    if (action == null) {
      println("$actionId: no such action")
      return
    }
    val project = ProjectManager.getInstance().openProjects.firstOrNull()
    val file = filePath?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it)) }
    if (filePath != null && file == null) {
      println("$actionId: no file $filePath")
      return
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var editor: Editor? = null
    try {
      editor = file?.takeIf { !it.isDirectory }?.let { EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(it)!!, project) }
      SwingUtilities.invokeAndWait { updateAndPerform(actionId, action, dataContext(project, file, editor), scope) }
      runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    catch (e: Throwable) {
      val cause = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
      println("$actionId: failed: $cause")
      cause.printStackTrace()
    }
    finally {
      scope.cancel()
      editor?.let { EditorFactory.getInstance().releaseEditor(it) }
    }
  }

  /**
   * The project, the file and its editor, then the data of the open tool windows' selected tabs
   * (looked up, and so filled, only when a key is not among the first).
   */
  private fun dataContext(project: Project?, file: VirtualFile?, editor: Editor?): DataContext {
    val data = mapOf(
      CommonDataKeys.PROJECT.name to project,
      CommonDataKeys.VIRTUAL_FILE.name to file,
      CommonDataKeys.VIRTUAL_FILE_ARRAY.name to file?.let { arrayOf(it) },
      CommonDataKeys.EDITOR.name to editor,
    )
    val tabs by lazy {
      val toolWindows = project?.let { ToolWindowManager.getInstance(it) }
      toolWindows?.toolWindowIds.orEmpty().mapNotNull { toolWindows?.getToolWindow(it)?.contentManager?.getSelectedContent()?.component as? DataContext }
    }
    return DataContext { id -> data[id] ?: tabs.firstNotNullOfOrNull { it.getData(id) } }
  }

  private fun updateAndPerform(actionId: String, action: AnAction, dataContext: DataContext, scope: CoroutineScope) {
    val event = AnActionEvent(dataContext, action.templatePresentation.clone(), ActionPlaces.MAIN_MENU, null, scope)
    action.update(event)
    println("$actionId: ${event.presentation}")
    if (!event.presentation.isEnabledAndVisible) return
    if (action is ActionGroup) {
      for (child in action.getChildren(event)) {
        println("  ${ActionManager.getInstance().getId(child) ?: child.javaClass.name}: ${child.templatePresentation.text.orEmpty()}")
      }
      return
    }
    action.actionPerformed(event)
    println("$actionId: performed")
  }
}
