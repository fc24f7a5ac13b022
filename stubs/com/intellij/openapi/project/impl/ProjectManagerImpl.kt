// Part of the stand-in host: opens projects. Opening makes the project, runs the task's
// beforeInit, the init project activities, then tells ProjectManager.TOPIC, runs the
// post-startup activities (ProjectActivity or StartupActivity) and registers the tool windows
// (`com.intellij.toolWindow`: id and factory); it prints what it opened.
package com.intellij.openapi.project.impl

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.Instantiator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.name

class ProjectManagerImpl : ProjectManagerEx() {
  private val openProjects = CopyOnWriteArrayList<Project>()
  /**
   * This default project answers false to isDefault, because ProjectImpl always does, unlike the
   * platform's default project.
   */
  private val defaultProject by lazy { ProjectImpl(Path.of(System.getProperty("java.io.tmpdir"), "default-project"), "Default", null) }

  override fun getOpenProjects(): Array<Project> = openProjects.toTypedArray()

  override fun getDefaultProject(): Project = defaultProject

  override suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
    if (!Files.isDirectory(projectStoreBaseDir)) return null
    val contentRoot = options.projectRootDir ?: projectStoreBaseDir
    val project = ProjectImpl(projectStoreBaseDir, options.projectName ?: contentRoot.name, contentRoot)
    options.beforeInit?.invoke(project)
    for (activity in INIT_ACTIVITY_EP.getExtensionList(project)) activity.run(project)
    project.initialized = true
    project.opened = true
    openProjects.add(project)
    println("Opened project '${project.name}' (content root $contentRoot, stored in $projectStoreBaseDir)")
    ApplicationManager.getApplication().messageBus.syncPublisher(ProjectManager.TOPIC).projectOpened(project)
    for (activity in POST_STARTUP_ACTIVITY_EP.getExtensionList(project)) {
      // Only StartupActivity failures are caught. A ProjectActivity that throws ends
      // openProjectAsync with the project already in openProjects, while the platform logs either
      // kind and goes on.
      if (activity is StartupActivity) runStartupActivity(activity, project) else (activity as ProjectActivity).execute(project)
    }
    for (bean in ToolWindowEP.EP_NAME.extensionList) {
      ToolWindowManager.getInstance(project).registerToolWindow(bean.id!!) {
        (Instantiator.create(Instantiator.loadClass(bean.factoryClass!!), project) as ToolWindowFactory).createToolWindowContent(project, it)
      }
    }
    return project
  }

  /**
   * This always returns true and saves nothing, while the platform saves the project and lets
   * listeners veto the close, returning false.
   */
  override fun closeAndDispose(project: Project): Boolean {
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectManager.TOPIC)
    publisher.projectClosing(project)
    openProjects.remove(project)
    (project as? ProjectImpl)?.opened = false
    publisher.projectClosed(project)
    project.dispose()
    return true
  }

  /** As the platform does, an activity's failure is logged and the project stays open. */
  private fun runStartupActivity(activity: StartupActivity, project: Project) {
    try {
      activity.runActivity(project)
    }
    catch (e: Exception) {
      Logger.getInstance(ProjectManagerImpl::class.java).error("Startup activity $activity failed", e)
    }
  }

  companion object {
    private val INIT_ACTIVITY_EP = ExtensionPointName<InitProjectActivity>("com.intellij.initProjectActivity")
    private val POST_STARTUP_ACTIVITY_EP = ExtensionPointName<Any>("com.intellij.postStartupActivity")
  }
}
