/*
 * Checks three Django behaviours and the Pyright icons against a light TestHost project rooted at
 * a fresh temp directory. The behaviours are resolving django_testid ids to PSI, adding
 * DJANGO_SETTINGS_MODULE to behave run environments, and choosing between a framework console and
 * the plain Python console. Every test that needs Django builds a module through djangoModule,
 * which attaches a DjangoFacet with the settings module mysite.settings, and the assertions expect
 * exactly that value. The project starts in a field initializer and stops in tearDown, so each
 * test instance gets its own host.
 */
package com.intellij.python.pro

import com.intellij.execution.target.TargetEnvironment
import com.intellij.facet.FacetManager
import com.intellij.idea.TestHost
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.python.gherkin.bddConfiguration.PyBDDTestCommandLineStateEnvCustomization
import com.intellij.python.pyright.icons.PythonPyrightIcons
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.django.facet.DjangoFacetConfiguration
import com.jetbrains.django.testRunner.DjangoTestTestIdUrlProvider
import com.jetbrains.python.console.PyConsoleOptions
import com.jetbrains.python.console.PyConsoleOptionsProvider
import com.jetbrains.python.console.PyConsoleParameters
import com.jetbrains.python.console.PyConsoleType
import com.jetbrains.python.console.PythonConsoleRunnerFactory
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.impl.PyClassImpl
import com.jetbrains.python.psi.impl.PyFileImpl
import com.jetbrains.python.psi.impl.PyFunctionImpl
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import com.jetbrains.python.run.target.PythonHelpersMappings
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Function
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Django's test locator and run environment, the framework-aware Python console, the Pyright icons. */
class PythonFrameworksTest {
  /**
   * Created per test instance. It is both the project root given to TestHost.start and the facet
   * root in djangoModule, so test files written under it sit inside the Django root.
   */
  private val sources: Path = Files.createTempDirectory("site")
  /**
   * The start result is only null-checked and the project is then read from TestHost.project;
   * either being null fails the test while the instance is being built.
   */
  private val project = TestHost.start("light", sources.toString())!!.let { TestHost.project!! }

  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * Each call registers another module named site with the same facet settings, and the behave
   * test calls it twice.
   */
  private fun djangoModule(): Module = ModuleManager.getInstance(project).newModule("site").also {
    FacetManager.getInstance(it).addFacet(DjangoFacet(it, DjangoFacetConfiguration(sources.toString(), "mysite.settings")))
  }

  /**
   * Defaults to the django_testid protocol, so passing another protocol checks that the provider
   * answers only its own. Each Location is mapped to its PSI element so the results compare with
   * the hand-built PSI objects.
   */
  private fun locate(id: String, protocol: String = "django_testid") =
    DjangoTestTestIdUrlProvider.INSTANCE.getLocation(protocol, id, project, GlobalSearchScope.allScope(project)).map { it.psiElement }

  @Test
  fun `django test ids resolve to the test file, class and function`() {
    djangoModule()
    // The disk file holds only a placeholder class. It exists so that findFileByNioFile has a
    // virtual file to attach; the expected results are the PSI built below, not this text.
    val tests = sources.resolve("app").createDirectories().resolve("tests.py").apply { writeText("class MyTest: ...\n") }
    val test = PyFunctionImpl("test_x")
    // The PSI file is registered under the dotted name app.tests, which is the prefix of every id
    // resolved below.
    val file = PyFileImpl(project, "app.tests", PyClassImpl("MyTest", test), virtualFile = LocalFileSystem.getInstance().findFileByNioFile(tests))

    // Ids resolve at three depths: module.class.function gives the function, module.class gives
    // the class, and module alone gives the file.
    assertEquals(listOf(test), locate("app.tests.MyTest.test_x"))
    assertEquals(listOf("MyTest"), locate("app.tests.MyTest").map { (it as PyClass).name })
    assertEquals(listOf(file), locate("app.tests"))
    // An unknown module and a foreign protocol both give an empty list rather than null.
    assertEquals(emptyList<Any>(), locate("app.missing.MyTest"))
    assertEquals(emptyList<Any>(), locate("app.tests", protocol = "python_uttestid"))
  }

  @Test
  fun `a behave run gets the django settings, locally and on a target`() {
    // single() fails unless exactly one customization is registered.
    val customization = PyBDDTestCommandLineStateEnvCustomization.EP_NAME.extensionList.single()
    val plain = ModuleManager.getInstance(project).newModule("plain")
    val envs = mutableMapOf("A" to "1")
    // A module without a Django facet leaves the existing map untouched.
    customization.customizeEnvironmentVars(envs, plain)
    assertEquals(mapOf("A" to "1"), envs)

    // With the facet, the settings module from the facet configuration is added beside the
    // existing entry.
    customization.customizeEnvironmentVars(envs, djangoModule())
    assertEquals(mapOf("A" to "1", "DJANGO_SETTINGS_MODULE" to "mysite.settings"), envs)
    // For target runs each value is a function of the TargetEnvironment, so the test applies it to
    // a fresh TargetEnvironment to read the string.
    val targetEnvs = HashMap<String, Function<TargetEnvironment, String>>()
    val request = object : HelpersAwareTargetEnvironmentRequest {
      override fun preparePyCharmHelpers() = PythonHelpersMappings(emptyList())
    }
    customization.customizePythonExecutionEnvironmentVars(request, targetEnvs, djangoModule())
    assertEquals("mysite.settings", targetEnvs.getValue("DJANGO_SETTINGS_MODULE").apply(TargetEnvironment()))
  }

  @Test
  fun `the first framework with console parameters sets up the console, else the python console runs`() {
    val module = djangoModule()
    // The SDK home and the working directory set here are what the plain console is expected to
    // print.
    ModuleRootManager.getInstance(module).sdk = Sdk("Python 3.11", "/usr/bin/python3", "Python 3.11.2")
    PyConsoleOptions.getInstance(project).pythonConsoleSettings.workingDirectory = "/work"
    // No PyConsoleOptionsProvider has been registered yet, so the runner falls back to the Python
    // console.
    val python = TestHost.captureOut { PythonConsoleRunnerFactory.getInstance().createConsoleRunner(project, null).run(true) }
    assertTrue(python.contains("[console] Python Console: /usr/bin/python3 in /work"), python)

    // These provider settings supply the /site working directory and A=1 that the Django run must
    // show.
    val settings = PyConsoleOptions.PyConsoleSettings().apply { envs = mapOf("A" to "1"); workingDirectory = "/site" }
    val disposable = Disposer.newDisposable()
    // Providers are registered in order, first one returning null parameters and then one
    // returning Django parameters. This checks that a null answer is skipped and the first
    // non-null one sets up the console.
    for (parameters in listOf(null, PyConsoleParameters(module, "/site/root", settings, PyConsoleType("Django Console")))) {
      // Both registrations are tied to one disposable. Disposing it after the Django run is
      // captured unregisters them.
      PyConsoleOptionsProvider.EP_NAME.point.registerExtension(object : PyConsoleOptionsProvider {
        override fun getConsoleParameters(module: Module?) = parameters

        override fun customizeEnvVariables(module: Module, environmentVariables: MutableMap<String, String>) {
          environmentVariables["DJANGO_SETTINGS_MODULE"] = "mysite.settings"
        }
      }, disposable)
    }
    val django = TestHost.captureOut { PythonConsoleRunnerFactory.getInstance().createConsoleRunner(project, null).run(true) }
    Disposer.dispose(disposable)
    // The expected lines combine the provider settings, its customizeEnvVariables hook, the
    // console's own PYTHONIOENCODING and IPYTHONENABLE entries, and the sys.path entry built from
    // the parameters' root /site/root.
    for (line in listOf("Django Console: /usr/bin/python3 in /site", "A=1", "PYTHONIOENCODING=UTF-8", "DJANGO_SETTINGS_MODULE=mysite.settings",
                        "IPYTHONENABLE=True", "sys.path.extend(['/site/root'])")) {
      assertTrue(django.contains(line), django)
    }
  }

  @Test
  fun `both pyright icons load`() {
    // Reading the widths forces both icons to load, and each must be 16 pixels wide.
    assertEquals(listOf(16, 16), listOf(PythonPyrightIcons.Pyright, PythonPyrightIcons.Basedpyright).map { it.iconWidth })
  }
}
