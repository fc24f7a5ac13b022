/*
 * Starts the light IDE frontend and opens the one project given on the command line. start sets
 * system properties and records the arguments before the normal IDE startup, which later calls
 * openProjectIfNeeded. That method checks the arguments, derives a project id from the path,
 * creates the backing project directory, and opens a new project there with the given path as
 * root, marking it as a light frontend in beforeInit. The opened project is then hidden from
 * recent projects, and closing it shows no welcome frame.
 */
package com.intellij.platform.frontend.split.base.light

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.frontend.FrontendApplicationInfo
import com.intellij.frontend.FrontendType
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.wm.impl.CloseProjectWindowHelper
import com.intellij.platform.frontend.split.base.core.ThinClientProjectUtil
import com.intellij.util.Restarter
import com.intellij.util.SystemProperties
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.setRdProjectId
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IjLightStarter : IdeStarter() {

  override val isHeadless: Boolean get() = false

  override fun shouldRunFusStartUpMeasurer(): Boolean = true

  override suspend fun start(args: List<String>) {
    SystemProperties.setProperty("projectView.use.simplified.state", "true")

    SystemProperties.setProperty("idea.plugins.skip.dynamic.plugin.reconfiguration.validation", "true")
    Restarter.setMainAppArgs(args)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(
    args: List<String>,
    app: Application,
    coroutineScope: CoroutineScope,
    publisher: AppLifecycleListener,
  ) {
    publisher.appFrameCreated(args)

    coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }

    // args[0] is the entry point, so a call like [entry, /work/app] passes; with no path or with
    // extra paths it only logs and opens nothing.
    if (args.size != 2) { // first is the entrypoint
      logger<IjLightStarter>().warn("Expected exactly one argument, but got ${args.size - 1}")
      return
    }

    app.putUserData(FrontendApplicationInfo.frontendTypeDataKey, FrontendType.Remote(FrontendType.RemoteFrontendType.Controller))

    // pass project path as command-line argument
    val projectPath = Path.of(args[1])

    // generate or fetch rdProjectId: consistent for the same projectPath
    val rdProjectId = RdProjectId("remote:${projectPath}")
    logger<IjLightStarter>().info("Using rdProjectId: ${rdProjectId}")

    // The id is built only from the path text, so the same path gives the same id and, with
    // persisted settings on, the same directory.
    val projectFile = ThinClientProjectUtil.createProjectDir(rdProjectId)

    val options = OpenProjectTask {
      isNewProject = true
      // A file path such as /work/app/Main.kt opens its folder /work/app as the root.
      projectRootDir = if (projectPath.isDirectory()) projectPath else projectPath.parent
      createModule = false
      runConfigurators = false
      useDefaultProjectAsTemplate = false
      preventIprLookup = true
      forceOpenInNewFrame = true
      // Runs before project init, so the light-frontend flag and the id are set by the time init
      // activities read them.
      beforeInit = {
        setupRdLightProject(rdProjectId, projectPath, it)
      }
    }

    val openedProject = ProjectManagerEx.getInstanceEx().openProjectAsync(projectFile, options)

    if (openedProject == null) {
      logger<IjLightStarter>().warn("Could not open project at ${projectPath}")
      return
    }

    // hide from "Recent Projects" and don't show Welcome Screen for this "special kind" of project
    RecentProjectsManagerBase.getInstanceEx().setProjectHidden(openedProject, true)
    CloseProjectWindowHelper.SHOW_WELCOME_FRAME_FOR_PROJECT.set(openedProject, false)
  }

  private fun setupRdLightProject(rdProjectId: RdProjectId, projectPath: Path, project: Project) {
    project.setIsRdLightFrontend(true)
    project.setRdProjectId(rdProjectId)
    project.putUserData(LightProjectUtil.rdLightProjectPathKey, projectPath)

  }
}
