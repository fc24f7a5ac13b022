// Stand-in for the IDE platform's tool windows and frames: only what this project calls. A project's
// tool windows are those registered by id (the host registers the `com.intellij.toolWindow`
// extensions when the project opens); a registered factory fills the tabs when they are first used,
// as when the tool window is first shown. Nothing is drawn: showing one prints its selected tab.
// No IDE frame is drawn either.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

class ToolWindow(val id: String, private var fill: ((ToolWindow) -> Unit)? = null) {
  private val contents = ContentManager()

  val contentManager: ContentManager
    get() = contents.also { fill?.also { fill = null }?.invoke(this) }

  fun show() = println("[tool window] $id: ${contentManager.getSelectedContent()?.tabName}")
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  fun registerToolWindow(id: String, fill: ((ToolWindow) -> Unit)? = null): ToolWindow = toolWindows.computeIfAbsent(id) { ToolWindow(it, fill) }

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  val toolWindowIds: Array<String> get() = toolWindows.keys.toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

interface IdeFrame {
  val component: JComponent
}

class WindowManager {
  fun getIdeFrame(project: Project?): IdeFrame? = null

  companion object {
    private val instance = WindowManager()

    @JvmStatic
    fun getInstance(): WindowManager = instance
  }
}
