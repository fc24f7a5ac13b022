// Stand-in for the IDE platform's tool windows and frames: only what this project calls. A project's
// tool windows are those registered by id; nothing is drawn: showing one prints its selected tab.
// No IDE frame is drawn either.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

class ToolWindow(val id: String) {
  val contentManager: ContentManager = ContentManager()

  fun show() = println("[tool window] $id: ${contentManager.getSelectedContent()?.tabName}")
}

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  fun registerToolWindow(id: String): ToolWindow = toolWindows.computeIfAbsent(id, ::ToolWindow)

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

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
