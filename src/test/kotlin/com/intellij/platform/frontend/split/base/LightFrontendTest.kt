/*
 * Checks the light frontend as started by `TestHost.start("light", path)`, with a folder or a file
 * as its argument. The tests cover the project it opens, first-start and every-start
 * configuration, the extensions it removes at application and project level, project directories,
 * and the Split Mode, TCP link and label actions, whose presentation and connection lines are read
 * from printed output. Tests that change system properties or registry values rely on `tearDown`
 * to reset them after the host stops. The last test starts `com.intellij.idea.Main` in a separate
 * JVM and feeds it commands through standard input.
 */
package com.intellij.platform.frontend.split.base

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.GeneralSettings
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.ide.actions.searcheverywhere.ClassSearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.TestHost
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.impl.CloseProjectWindowHelper
import com.intellij.openapi.wm.impl.welcomeScreen.FlatWelcomeFrame
import com.intellij.platform.frontend.split.base.core.ThinClientProjectUtil
import com.intellij.platform.frontend.split.base.light.LightProjectUtil
import com.intellij.platform.frontend.split.base.light.isRdLightFrontend
import com.intellij.ui.EditorNotificationProvider
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.getRdProjectId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LightFrontendTest {
  /**
   * JUnit creates a new instance for each test method, so every test gets its own temporary
   * sources folder.
   */
  private val sources: Path = Files.createTempDirectory("sources")

  @AfterEach
  fun tearDown() {
    TestHost.stop()
    System.clearProperty("idea.is.unit.test")
    // These two registry values are set by some tests and are reset here so that they do not carry
    // over.
    Registry.get("ijlight.light.to.rd.delay").resetToDefault()
    Registry.get("rdct.persist.project.settings").resetToDefault()
  }

  /**
   * Starts the light host on the sources folder and returns the project it opened, which `!!`
   * requires to exist.
   */
  private fun lightProject(): Project {
    TestHost.start("light", sources.toString())
    return TestHost.project!!
  }

  @Test
  fun `light with a file opens its folder as a hidden light project`() {
    // Given a file, the light frontend opens the file's folder as the content root and keeps the
    // file path both in the RD project id ("remote:" plus the path) and in user data.
    val file = sources.resolve("main.py").apply { writeText("print(1)\n") }
    TestHost.start("light", file.toString())
    val project = TestHost.project as ProjectImpl
    assertEquals(sources, project.contentRoot)
    assertTrue(isRdLightFrontend(project))
    assertEquals(RdProjectId("remote:$file"), project.getRdProjectId())
    assertEquals(file, project.getUserData(LightProjectUtil.rdLightProjectPathKey))
    assertTrue(RecentProjectsManagerBase.getInstanceEx().isProjectHidden(project))
    // The project is hidden from recent projects, and closing its window does not show the welcome
    // frame.
    assertEquals(false, CloseProjectWindowHelper.SHOW_WELCOME_FRAME_FOR_PROJECT.get(project))
  }

  @Test
  fun `a wrong number of arguments warns and opens no project`() {
    // The argument count is checked before anything opens: two arguments give the quoted error and
    // leave no project.
    val err = TestHost.captureErr { TestHost.start("light", sources.toString(), "extra") }
    assertTrue(err.contains("Expected exactly one argument, but got 2"), err)
    assertNull(TestHost.project)
  }

  @Test
  fun `the first start configures the welcome screen once, trust is disabled on every start`() {
    // Both starts share one config dir, so the second one sees that configuration already ran.
    val config = Files.createTempDirectory("config")
    FlatWelcomeFrame.USE_TABBED_WELCOME_SCREEN = false
    System.clearProperty("idea.trust.disabled")
    TestHost.start("light", sources.toString(), configDir = config)
    assertTrue(FlatWelcomeFrame.USE_TABBED_WELCOME_SCREEN)
    assertTrue(PropertiesComponent.getInstance().getBoolean("thinClient.ws"))
    assertEquals("true", System.getProperty("idea.trust.disabled"))

    TestHost.stop()
    FlatWelcomeFrame.USE_TABBED_WELCOME_SCREEN = false
    System.clearProperty("idea.trust.disabled")
    TestHost.start("light", sources.toString(), configDir = config)
    // The tabbed-welcome flag was reset before the second start and stays false, so the welcome
    // screen is configured only on the first start.
    assertFalse(FlatWelcomeFrame.USE_TABBED_WELCOME_SCREEN)
    // Trust is disabled again on the second start even though the property was cleared.
    assertEquals("true", System.getProperty("idea.trust.disabled"))
  }

  @Test
  fun `the initial configurator is left out in unit-test mode`() {
    // In unit-test mode the initial configurator is skipped, so the "thinClient.ws" property is
    // never written; `tearDown` clears this property.
    System.setProperty("idea.is.unit.test", "true")
    TestHost.start("light", sources.toString())
    assertFalse(PropertiesComponent.getInstance().isValueSet("thinClient.ws"))
  }

  @Test
  fun `app extensions configurator unregisters frontend extensions and turns tips off`() {
    TestHost.start("light", sources.toString())
    val area = application.extensionArea as ExtensionsAreaImpl
    // Two tool windows and a class search contributor are registered first, so the listeners run
    // below have something to remove.
    area.registerAdapter(ToolWindowEP.EP_NAME.name, ExtensionComponentAdapter(ToolWindowEP::class.java.name, ToolWindowEP::class.java.name, "Version Control", mapOf("id" to "Version Control")))
    area.registerAdapter(ToolWindowEP.EP_NAME.name, ExtensionComponentAdapter(ToolWindowEP::class.java.name, ToolWindowEP::class.java.name, "Terminal", mapOf("id" to "Terminal")))
    area.registerAdapter(SearchEverywhereContributor.EP_NAME.name, ExtensionComponentAdapter(ClassSearchEverywhereContributor.Factory::class.java.name, null, null, mapOf()))
    GeneralSettings.getInstance().showTipsOnStartup = true

    runBlocking {
      ExtensionPointName<ApplicationInitializedListener>("com.intellij.applicationInitializedListener").extensionList.forEach { it.execute() }
    }

    // "Version Control" is gone and "Terminal" is kept; the list also holds a "Jupyter Variables"
    // window that this test did not register.
    assertEquals(listOf("Jupyter Variables", "Terminal"), ToolWindowEP.EP_NAME.extensionList.map { it.id })
    assertTrue(SearchEverywhereContributor.EP_NAME.extensionList.isEmpty())
    assertFalse(GeneralSettings.getInstance().showTipsOnStartup)
  }

  @Test
  fun `project init activity keeps only the project view pane in a light project`() {
    val project = lightProject()
    val area = project.extensionArea as ExtensionsAreaImpl
    // Two project view panes and a plugin advertiser notification provider are registered before
    // the init activities run.
    area.registerAdapter("com.intellij.projectViewPane", ExtensionComponentAdapter("com.intellij.ide.projectView.impl.ProjectViewPane", null, null, mapOf()))
    area.registerAdapter("com.intellij.projectViewPane", ExtensionComponentAdapter("com.intellij.ide.projectView.impl.PackageViewPane", null, null, mapOf()))
    area.registerAdapter(EditorNotificationProvider.EP_NAME.name,
                         ExtensionComponentAdapter("com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.PluginAdvertiserEditorNotificationProvider", null, null, mapOf()))

    runBlocking {
      ExtensionPointName<InitProjectActivity>("com.intellij.initProjectActivity").getExtensionList(project).forEach { it.run(project) }
    }

    val panes = mutableListOf<String>()
    // The filter records the name of each adapter still registered, which gives the panes that
    // remain after the init activities.
    project.extensionArea.getExtensionPoint<Any>("com.intellij.projectViewPane").unregisterExtensions({ name, _ -> panes.add(name); true }, false)
    assertEquals(listOf("com.intellij.ide.projectView.impl.ProjectViewPane"), panes)
    assertTrue(EditorNotificationProvider.EP_NAME.getExtensionList(project).isEmpty())
  }

  @Test
  fun `no file is ignored by the file type manager`() {
    TestHost.start("light", sources.toString())
    // Even a `.git` folder must not count as ignored.
    val git = sources.resolve(".git").createDirectories()
    assertFalse(FileTypeManager.getInstance().isFileIgnored(LocalFileSystem.getInstance().findFileByNioFile(git)!!))
  }

  @Test
  fun `project dir is stable by hash when settings persist, else a fresh temp dir`() {
    TestHost.start("light", sources.toString())
    val id = RdProjectId("remote:/work/repo")
    Registry.get("rdct.persist.project.settings").setValue(true)
    // With persistence on, the directory is derived from the id, so a second call gives the same
    // path, under "projects" and with a 40-character name.
    val persisted = ThinClientProjectUtil.createProjectDir(id)
    assertEquals(persisted, ThinClientProjectUtil.createProjectDir(id))
    assertEquals("projects", persisted.parent.fileName.toString())
    assertEquals(40, persisted.fileName.toString().length)

    Registry.get("rdct.persist.project.settings").setValue(false)
    // With persistence off, each call makes a new temp directory whose name starts with
    // "thinProject", so two calls differ.
    val temp = ThinClientProjectUtil.createProjectDir(id)
    assertTrue(temp.fileName.toString().startsWith("thinProject"))
    assertTrue(temp != ThinClientProjectUtil.createProjectDir(id))
  }

  @Test
  fun `split mode connects the light project to the split mode host`() {
    lightProject()
    // The printed output holds the action's presentation line and the host URL it connects to,
    // with the remote id encoded in the fragment.
    val out = TestHost.run("ToggleSmartMode.SplitMode")
    assertTrue(out.contains("ToggleSmartMode.SplitMode: text=Connect in Split Mode, visible=true, enabled=true"), out)
    assertTrue(out.contains("to host debug://localhost:5990#remoteId=Split%20Mode"), out)
  }

  @Test
  fun `toggle actions and the label are hidden outside a light project`() {
    // The extra argument leaves the host without a light project, and the project opened next is a
    // plain one, so both actions must be hidden and disabled.
    TestHost.start("light", sources.toString(), "extra")
    runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(Files.createTempDirectory("store"), OpenProjectTask { projectRootDir = sources }) }
    assertTrue(TestHost.run("ToggleSmartMode.SplitMode").contains("visible=false, enabled=false"))
    assertTrue(TestHost.run("LightModeMenuLabelAction").contains("visible=false, enabled=false"))
  }

  @Test
  fun `tcp link connects to the typed url and does nothing without an answer`() {
    lightProject()
    // The URL is read as the answer to the input prompt; with empty input there is no answer, and
    // nothing connects.
    val out = TestHost.run("ToggleSmartMode.TcpLink", input = "tcp://localhost:5991\n")
    assertTrue(out.contains("[input] Connect to a host by URL"), out)
    assertTrue(out.contains("to host tcp://localhost:5991"), out)
    assertFalse(TestHost.run("ToggleSmartMode.TcpLink", input = "").contains("Connecting"))
  }

  @Test
  fun `a second toggle during the delay is ignored`() {
    val project = lightProject()
    // A delay of 1 keeps the first toggle pending long enough for the second to arrive while it is
    // still in progress.
    Registry.get("ijlight.light.to.rd.delay").setValue(1)
    val action = ActionManager.getInstance().getAction("ToggleSmartMode.SplitMode")
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    val out = TestHost.captureOut {
      repeat(2) { action.actionPerformed(AnActionEvent(context, action.templatePresentation.clone(), ActionPlaces.MAIN_MENU, null, scope)) }
      // All coroutines started in the scope are joined before `captureOut` returns, so no
      // "Connecting" line can appear after capture ends.
      runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
    }
    assertEquals(1, out.lines().count { it.startsWith("Connecting") }, out)
  }

  @Test
  fun `the light mode label shows its text and its child group`() {
    lightProject()
    val out = TestHost.run("LightModeMenuLabelAction")
    assertTrue(out.contains("LightModeMenuLabelAction: text=Light mode, visible=true, enabled=true"), out)
    assertTrue(out.contains("  ToggleSmartMode.Group:"), out)
  }

  @Test
  fun `the launcher runs as a user runs it`() {
    // Runs the real `Main` in a new JVM with the test's class path and a fresh config dir; its
    // stderr is discarded.
    val process = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                 "-Didea.config.path=${Files.createTempDirectory("config")}",
                                 "-cp", System.getProperty("java.class.path"), "com.intellij.idea.Main", "light", sources.toString())
      .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // Standard input gets an action id and then the URL that the action asks for, and closing the
    // writer ends the input.
    process.outputStream.bufferedWriter().use { it.write("ToggleSmartMode.TcpLink\nhttp://localhost:1\n") }
    val out = process.inputStream.bufferedReader().readText()
    // An exit code of 0 shows that the launcher exited normally after handling the input.
    assertEquals(0, process.waitFor())
    assertTrue(out.contains("Opened project '${sources.fileName}'"), out)
    assertTrue(out.contains("to host http://localhost:1"), out)
  }
}
