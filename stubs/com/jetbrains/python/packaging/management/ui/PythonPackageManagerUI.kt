// Stand-in for the Python plug-in's package manager UI: only what this project calls. Installs run
// in the background; their balloon is printed.
package com.jetbrains.python.packaging.management.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.utils.PyPackageCoroutine

class PythonPackageManagerUI private constructor(val manager: PythonPackageManager) {
  companion object {
    fun forSdk(project: Project, sdk: Sdk): PythonPackageManagerUI = PythonPackageManagerUI(PythonPackageManager.forSdk(project, sdk))

    fun forPackageManager(manager: PythonPackageManager): PythonPackageManagerUI = PythonPackageManagerUI(manager)
  }
}

suspend fun PythonPackageManagerUI.installPackagesBackground(names: List<String>): Boolean = manager.installPackages(names)

/**
 * The point is unused here; the plug-in shows its balloon at it.
 */
fun PythonPackageManagerUI.launchInstallPackageWithBalloonBackground(name: String, point: RelativePoint) {
  PyPackageCoroutine.launch(manager.project) {
    val installed = manager.installPackages(listOf(name))
    println("[balloon] ${if (installed) "Installed" else "Could not install"} $name")
  }
}
