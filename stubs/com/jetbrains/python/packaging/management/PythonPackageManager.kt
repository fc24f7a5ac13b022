// Stand-in for the Python plug-in's package manager: only what this project calls. The installed
// packages are the distributions that the SDK's interpreter lists; installing runs pip on it, then
// tells PACKAGE_MANAGEMENT_TOPIC.
package com.jetbrains.python.packaging.management

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.messages.Topic
import com.jetbrains.python.packaging.common.PythonPackageManagementListener
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PythonPackageManager private constructor(val project: Project, val sdk: Sdk) {
  fun installedPackageNames(): Set<String> =
    run("-c", "import importlib.metadata as m\nfor d in m.distributions(): print(d.metadata['Name'])")?.lines()?.map(::normalize)?.toSet().orEmpty()

  suspend fun installPackages(names: List<String>): Boolean = withContext(Dispatchers.IO) {
    val output = run("-m", "pip", "install", *names.toTypedArray())
    println("[packages] pip install ${names.joinToString(" ")} on ${sdk.name}: ${if (output != null) "done" else "failed"}")
    ApplicationManager.getApplication().messageBus.syncPublisher(PACKAGE_MANAGEMENT_TOPIC).packagesChanged(sdk)
    output != null
  }

  /** The interpreter's output, or null when it failed. */
  private fun run(vararg args: String): String? {
    val process = ProcessBuilder(listOf(sdk.homePath ?: return null) + args).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    return output.takeIf { process.waitFor(5, TimeUnit.MINUTES) && process.exitValue() == 0 }
  }

  companion object {
    @JvmField
    val PACKAGE_MANAGEMENT_TOPIC: Topic<PythonPackageManagementListener> = Topic(PythonPackageManagementListener::class.java)

    fun forSdk(project: Project, sdk: Sdk): PythonPackageManager = PythonPackageManager(project, sdk)

    /** Package names compare as pip does: case and the runs of -, _ and . do not matter. */
    internal fun normalize(name: String): String = name.trim().lowercase().replace(Regex("[-_.]+"), "-")
  }
}

fun PythonPackageManager.hasInstalledPackageSnapshot(name: String): Boolean = PythonPackageManager.normalize(name) in installedPackageNames()

suspend fun PythonPackageManager.hasInstalledPackage(name: String): Boolean = withContext(Dispatchers.IO) { hasInstalledPackageSnapshot(name) }
